/*
 * Holds one subscription's messages waiting to be dispatched and tracks every dispatched but
 * unacknowledged message in an AcknowledgeQueue keyed by MessageID. A message passes through
 * preProcess, which records it as pending, then process, which hands it to the
 * SubscriptionManager, then postProcess, which completes or undoes the delivery according to a
 * result code. Later, the acknowledge, recover and return paths take it out of the pending map and
 * either report it delivered or expired, or send it back for dispatch. A semaphore sized to the
 * manager's pending limit is kept in step with the pending map, so dispatch blocks once that many
 * messages await acknowledgement. Three suspend flags share one lock and together drive the base
 * queue's single suspend state.
 */
package jeus.jms.server.manager;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import jeus.jms.common.message.MessageID;
import jeus.jms.common.util.log.JeusMessage_JMS5;
import jeus.jms.common.util.log.LogUtils;
import jeus.jms.server.AbstractConsumer;
import jeus.jms.server.JMSMessageConsumer;
import jeus.jms.server.JMSEngine;
import jeus.jms.server.message.SubscriptionEvent;
import jeus.jms.server.message.SubscriptionMessage;
import jeus.util.ScheduleTask;
import jeus.util.ScheduledExecutor;

public class SubscriptionQueue extends DispatchMessageQueue<SubscriptionMessage> {

    private final AcknowledgeQueue ackQueue;
    private final SubscriptionManager manager;
    /**
     * Starts with one permit per allowed pending message, and each entry in ackQueue holds one
     * permit, so availablePermits equals the limit minus the pending count.
     */
    private final Semaphore semaphore;
    /**
     * Separate suspension reasons, changed under suspendLock, so the base queue resumes only once
     * all three are cleared.
     */
    private boolean suspendedByDestination, suspendedByClient, suspendedByFlowControl;
    private final Object suspendLock = new Object();

    SubscriptionQueue(SubscriptionManager subscription) {
        this.manager = subscription;
        this.ackQueue = new AcknowledgeQueue(this.manager, this, subscription.getMaxPendingLimit(),
                subscription.getResumeDispatchFactor());
        this.semaphore = new Semaphore(getMaxAckQueueSize(), false);
    }

    SubscriptionQueue(SubscriptionManager subscription, boolean ordered, String messageOrderKey, String messageOrderType) {
        super(ordered, messageOrderKey, messageOrderType);
        this.manager = subscription;
        this.ackQueue = new AcknowledgeQueue(this.manager, this, subscription.getMaxPendingLimit(),
                subscription.getResumeDispatchFactor());
        this.semaphore = new Semaphore(getMaxAckQueueSize(), false);
    }

    private int getMaxAckQueueSize() {
        return this.manager.getMaxPendingLimit();
    }

    public int getAckQueueSize() {
        return this.ackQueue.size();
    }

    /**
     * After the base close handling, waits until all permits can be taken at once, which is
     * possible only when no message is still pending acknowledgement. A positive timeout bounds
     * the wait in milliseconds, zero waits without limit, and a negative value skips the wait. An
     * interrupt ends the wait and is only logged.
     */
    public void consumerClosed(long timeout) {
        super.consumerClosed(timeout);
        try {
            if (timeout > 0) {
                if (LogUtils.isLoggable(logger, JeusMessage_JMS5._6200_LEVEL))
                    LogUtils.log(logger, JeusMessage_JMS5._6200_LEVEL, JeusMessage_JMS5._6200, timeout);
                semaphore.tryAcquire(getMaxAckQueueSize(), timeout, TimeUnit.MILLISECONDS);
            } else if (timeout == 0) {
                if (LogUtils.isLoggable(logger, JeusMessage_JMS5._6201_LEVEL))
                    LogUtils.log(logger, JeusMessage_JMS5._6201_LEVEL, JeusMessage_JMS5._6201);
                semaphore.acquire(getMaxAckQueueSize());
            }
        } catch (InterruptedException e) {
            if (LogUtils.isLoggable(logger, JeusMessage_JMS5._6202_LEVEL))
                LogUtils.log(logger, JeusMessage_JMS5._6202_LEVEL, JeusMessage_JMS5._6202, e);
        }
    }

    /**
     * Add a message into the acknowledge queue
     *
     * @param message The message will be added
     */
    void enqueueAcknowledge(SubscriptionMessage message) {
        if (LogUtils.isLoggable(logger, JeusMessage_JMS5._6225_LEVEL)) {
            LogUtils.log(logger, JeusMessage_JMS5._6225_LEVEL, JeusMessage_JMS5._6225, message.getMessageID());
        }
        try {
            // Blocks while the pending limit is reached: with a limit of 10 and 10 messages
            // pending, dispatch stalls here until an acknowledgement or recovery releases a
            // permit.
            semaphore.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
            // On interrupt the permit is still taken, and the interrupt status is then restored so
            // callers can observe it.
            semaphore.acquireUninterruptibly();
            Thread.currentThread().interrupt();
        }
        SubscriptionMessage old = ackQueue.put(message.getMessageID(), message);
        // Putting an ID that is already pending replaces its entry without growing the map, so the
        // extra permit is given back to keep permits matched to entries.
        if (old != null) semaphore.release();
    }

    /**
     * Find a message according to its message ID
     *
     * @param messageID The id of the message to find
     * @return The message
     */
    public SubscriptionMessage findAcknowledge(MessageID messageID) {
        if (LogUtils.isLoggable(logger, JeusMessage_JMS5._6227_LEVEL)) {
            LogUtils.log(logger, JeusMessage_JMS5._6227_LEVEL, JeusMessage_JMS5._6227, messageID);
        }
        return ackQueue.get(messageID);
    }

    /**
     * Remove a message according to its message ID
     *
     * @param messageID The id of the message to remove
     * @return The message
     */
    SubscriptionMessage removeAcknowledge(MessageID messageID) {
        if (LogUtils.isLoggable(logger, JeusMessage_JMS5._6228_LEVEL)) {
            LogUtils.log(logger, JeusMessage_JMS5._6228_LEVEL, JeusMessage_JMS5._6228, messageID);
        }
        SubscriptionMessage result = this.ackQueue.remove(messageID);
        // Only an actual removal frees a permit, so an unknown or already removed ID never
        // releases more permits than entries held.
        if (result != null)
            semaphore.release();
        return result;
    }

    /**
     * Copies the pending messages before clearing them, so all permits are restored first. It then
     * sorts them by their natural order and reverses that order, so recoverMessage is called from
     * the last message to the first.
     */
    void returnUnackedMessages() {
        List<SubscriptionMessage> unackedList = new LinkedList<SubscriptionMessage>(ackQueue.values());
        clearAcknowledges();
        Collections.sort(unackedList);
        Collections.reverse(unackedList);
        for (SubscriptionMessage m : unackedList)
            recoverMessage(m);
    }

    void clearAcknowledges() {
        this.ackQueue.clear();
        // Releases exactly the permits held by pending entries: with a limit of 10 and 7
        // available, 3 are released and the count is back at 10, and with nothing pending 0 are
        // released.
        semaphore.release(getMaxAckQueueSize() - semaphore.availablePermits());
    }

    /**
     * If acquireSyncRequest finds a waiting synchronous receive for this message, that request
     * takes the message directly; otherwise this queue itself is handed to the internal serial
     * executor to run.
     */
    public void dispatchMessage(SubscriptionMessage message, EnqueueReason reason) {
        SyncMessageRequest<SubscriptionMessage> request = acquireSyncRequest(message, reason);
        if (request != null)
            request.execute(message);
        else
            ThreadExecuteManager.getInternalSerialExecutor().execute(this);
    }

    /**
     * Returns null without firing an event when the ID is not pending, so a late or repeated
     * acknowledgement has no effect.
     */
    SubscriptionMessage acknowledge(MessageID messageID) {
        SubscriptionMessage message = removeAcknowledge(messageID);
        if (message != null)
            manager.onSubscriptionEvent(message, SubscriptionEvent.DELIVERED);
        return message;
    }

    @Override
    public SubscriptionMessage enqueueMessage(SubscriptionMessage message) {
        // Resets the observed flag on every message entering the queue, including messages that
        // are put back.
        message.setObserved(false);
        return super.enqueueMessage(message);
    }

    /**
     * Takes the message out of the pending map first, freeing its permit, and returns quietly for
     * an unknown ID. An expired message gets an EXPIRED event instead of going back. Otherwise its
     * subscription status current value is set to 1 and its redelivered flag is set from the
     * argument before recoverMessage.
     */
    void recover(MessageID messageID, boolean redelivered) {
        SubscriptionMessage message = removeAcknowledge(messageID);
        if (message == null)
            return;
        if (message.isExpired()) {
            message.onSubscriptionEvent(SubscriptionEvent.EXPIRED);
        } else {
            message.getSubscriptionStatus().setCurrent((short) 1);
            message.setJMSRedelivered(redelivered);
            recoverMessage(message);
        }
    }

    /**
     * The message leaves the pending map and frees its permit at once, but the expiry check and
     * the return to dispatch happen only when the scheduled task runs after recoverDelay, so a
     * message that expires during the delay is reported EXPIRED at that point. It always goes back
     * flagged as redelivered, and it goes through dispatchMessage, so a waiting synchronous
     * receive can take it.
     */
    void recoverWithDelay(MessageID messageID, long recoverDelay) {
        SubscriptionMessage message = removeAcknowledge(messageID);
        if (message == null) {
            return;
        }
        ScheduleTask task = new ScheduleTask() {
            public void run() {
                if (message.isExpired()) {
                    message.onSubscriptionEvent(SubscriptionEvent.EXPIRED);
                } else {
                    message.getSubscriptionStatus().setCurrent((short) 1);
                    message.setJMSRedelivered(true);
                    dispatchMessage(message, EnqueueReason.RECOVER);
                }
            }
        };
        ScheduledExecutor.getInstance().schedule(task, recoverDelay);
    }

    /**
     * Unlike recover, leaves the subscription status and the redelivered flag unchanged and routes
     * the message through dispatchMessage.
     */
    void returnBack(MessageID messageID) {
        SubscriptionMessage message = removeAcknowledge(messageID);
        if (message == null)
            return;
        if (message.isExpired()) {
            message.onSubscriptionEvent(SubscriptionEvent.EXPIRED);
        } else {
            dispatchMessage(message, EnqueueReason.RECOVER);
        }
    }

    /**
     * Reports every pending message and then every queued message as DELIVERED, and empties both
     * collections. The queued pass holds the executing lock so that dispatch cannot take a message
     * between the events and clearQueuedMessage.
     */
    void acknowledgeAll() {
        if (LogUtils.isLoggable(logger, JeusMessage_JMS5._6701_LEVEL))
            LogUtils.log(logger, JeusMessage_JMS5._6701_LEVEL, JeusMessage_JMS5._6701);
        for (SubscriptionMessage message : ackQueue.values()) {
            manager.onSubscriptionEvent(message, SubscriptionEvent.DELIVERED);
        }
        clearAcknowledges();
        synchronized (getExecutingLock()) {
            for (SubscriptionMessage message : queue.values()) {
                manager.onSubscriptionEvent(message, SubscriptionEvent.DELIVERED);
            }
            clearQueuedMessage();
        }
    }

    public boolean isSuspendedByDestination() {
        return suspendedByDestination;
    }

    /**
     * Returns true only when the flag actually changes. The base suspend state is switched only
     * when the other two reasons are clear. For example, if the destination suspends while the
     * client already has, the base stays suspended, and if the destination then resumes, the base
     * stays suspended until the client resumes too.
     */
    public boolean suspendByDestination(boolean suspend) {
        synchronized (this.suspendLock) {
            if (suspend != this.suspendedByDestination) {
                this.suspendedByDestination = suspend;
                if (!this.suspendedByClient && !this.suspendedByFlowControl)
                    super.setSuspend(suspend);
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Follows the same rule as suspendByDestination, with flow control as the reason.
     */
    public boolean suspendByFlowControl(boolean suspend) {
        synchronized (this.suspendLock) {
            if (suspend != this.suspendedByFlowControl) {
                this.suspendedByFlowControl = suspend;
                if (!this.suspendedByClient && !this.suspendedByDestination)
                    super.setSuspend(suspend);
                return true;
            } else {
                return false;
            }
        }
    }


    /**
     * Follows the same rule as suspendByDestination, with the client as the reason.
     */
    public boolean suspendByClient(boolean suspend) {
        synchronized (this.suspendLock) {
            if (this.suspendedByClient != suspend) {
                this.suspendedByClient = suspend;
                if (!this.suspendedByFlowControl && !this.suspendedByDestination)
                    super.setSuspend(suspend);
                return true;
            } else {
                return false;
            }
        }
    }

    @Override
    public boolean isExecutable() {
        // Dispatch runs only when the manager allows it and the base queue's own conditions also
        // hold.
        return manager.isDispatchable() && super.isExecutable();
    }

    @Override
    public boolean preProcess(SubscriptionMessage message) {
        message.setRequestFlag(false);

        AbstractConsumer consumer = this.manager.getMessageConsumer();
        // Marks the message direct only for a JMSMessageConsumer whose session acknowledge mode is
        // -1, and only when the message type is not 70; in any other case the direct flag is left
        // as it was.
        if (consumer != null && consumer instanceof JMSMessageConsumer) {
            int ackMode = ((JMSMessageConsumer) consumer).getSession().getAcknowledgeMode();
            message.setDirect(ackMode == -1 &&
                    message.getMessageType() != 70);
        }
        // The delivery is counted and the message recorded as pending before process hands it to
        // the manager, so an acknowledgement that arrives right after dispatch already finds it.
        // Recording it may block on the pending limit.
        message.increaseDeliveryCount();
        enqueueAcknowledge(message);
        return true;
    }

    @Override
    public boolean process(SubscriptionMessage message) throws Exception {
        return this.manager.dispatch(message);
    }

    /**
     * Both failure paths leave the message to the manager's dispatchFailed; only the exception
     * path logs a warning.
     */
    @Override
    public void onException(SubscriptionMessage message, Exception e) {
        logger.warning("Exception occurred during dispatching ... ", e);
        this.manager.dispatchFailed(message);
    }

    @Override
    public void onFail(SubscriptionMessage message, Throwable t) {
        manager.dispatchFailed(message);
    }

    @Override
    public boolean postProcess(SubscriptionMessage message, int result) {
        // Any result other than 0 undoes the delivery count added in preProcess.
        if (0 != result) {
            message.decreaseDeliveryCount();
        }
        switch (result) {
            // Result 1 puts the message back without the redelivered flag and returns false.
            // Results 2 and 3 drop it from the pending map without a DELIVERED event. Any other
            // nonzero result leaves it pending.
            case 1:    // Recover
                recover(message.getMessageID(), false);
                return false;
            case 2:
            case 3:
                removeAcknowledge(message.getMessageID());
                break;
        }
        AbstractConsumer consumer = this.manager.getMessageConsumer();
        // For result 0, and under the same mode and type test as preProcess, the message is
        // acknowledged right away on a pooled task. If submitting the task is interrupted, it is
        // acknowledged on this thread instead.
        if (result == 0 && consumer != null && consumer instanceof JMSMessageConsumer) {
            int ackMode = ((JMSMessageConsumer) consumer).getSession().getAcknowledgeMode();
            // acknowledge on a separate pooled task
            if (ackMode == -1 && message.getMessageType() != 70) {
                try {
                    ThreadExecuteManager.execute(new AcknowledgeTask(message.getMessageID()));
                } catch (InterruptedException e) {
                    acknowledge(message.getMessageID());
                }
            }
        }

        if (LogUtils.isLoggable(logger, JeusMessage_JMS5._6703_LEVEL))
            LogUtils.log(logger, JeusMessage_JMS5._6703_LEVEL, JeusMessage_JMS5._6703, this.queue.size());
        return true;
    }

    @Override
    public boolean prepareExecution() {
        return true;
    }

    @Override
    public void executionEnded() {
        manager.dispatchCompleted();
    }

    /**
     * Removes from the waiting queue every message the new selector rejects and returns those
     * messages in iteration order; messages already pending acknowledgement are not checked. The
     * executing lock keeps dispatch from taking entries during the scan.
     */
    public Map<MessageID, SubscriptionMessage> selectorUpdated(MessageSelector selector) {
        Map<MessageID, SubscriptionMessage> banned = new LinkedHashMap<MessageID, SubscriptionMessage>();
        synchronized (getExecutingLock()) {
            Iterator<Map.Entry<MessageID, SubscriptionMessage>> it = queue.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<MessageID, SubscriptionMessage> entry = it.next();
                if (!selector.isSelected(entry.getValue())) {
                    banned.put(entry.getKey(), entry.getValue());
                    it.remove();
                }
            }
        }

        if (LogUtils.isLoggable(logger, JeusMessage_JMS5._6702_LEVEL))
            LogUtils.log(logger, JeusMessage_JMS5._6702_LEVEL, JeusMessage_JMS5._6702, banned);
        return banned;
    }

    public AcknowledgeQueue getAckQueue() {
        return ackQueue;
    }

    /**
     * Runs acknowledge for one ID off the dispatching thread; postProcess submits it.
     */
    private class AcknowledgeTask implements Runnable {
        private final MessageID messageID;

        public AcknowledgeTask(MessageID messageID) {
            this.messageID = messageID;
        }

        public void run() {
            acknowledge(messageID);
        }
    }

}
