package jeus.jms.server.manager;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.jms.InvalidSelectorException;

import jeus.jms.common.message.MessageID;
import jeus.jms.common.message.admin.SyncMessageRequestMessage;
import jeus.jms.server.cluster.facility.impl.JMSClusterManager;
import jeus.jms.server.message.MessageEvent;
import jeus.jms.server.message.ServerMessage;
import jeus.jms.server.message.SubscriptionEvent;
import jeus.jms.server.message.SubscriptionMessage;
import jeus.jms.server.store.PersistenceStoreManager;
import jeus.jms.server.store.QueueSubscriptionMessageStoreAdaptor;
import jeus.jms.server.xa.XAConsumption;
import jeus.jms.server.xa.XAQueueConsumption;

/**
 * The subscription of one queue consumer. The queue gives it a message at a time (takeMessage);
 * what it still holds when the consumer closes goes back to the queue.
 */
public class QueueSubscriptionManager extends DispatchableSubscriptionManager<AbstractSubscription, QueueSubscriptionMessageStoreAdaptor> {

    public QueueSubscriptionManager(long id, QueueManager queueManager, String selector) throws InvalidSelectorException {
        super(new AbstractSubscription(id, queueManager, selector, false) {
        });
        initialize();
    }

    public QueueManager getQueueManager() {
        return (QueueManager) getDestinationManager();
    }

    @Override
    protected QueueSubscriptionMessageStoreAdaptor createSubscriptionMessageStore() {
        return PersistenceStoreManager.getInstance().createQueueSubscriptionMessageStoreAdaptor(this);
    }

    @Override
    public SubscriptionStatus createSubscriptionStatus(ServerMessage message) {
        return new QueueSubscriptionStatus(message.getId(), (short) 1, null);
    }

    @Override
    public XAConsumption createXAConsumption(MessageID messageID) {
        SubscriptionMessage message = findAcknowledge(messageID);
        return message != null ? new XAQueueConsumption(this, message) : null;
    }

    /**
     * The queue hands this subscription the message: it becomes the message's only subscription
     * message and arrives here.
     */
    void takeMessage(ServerMessage message) {
        SubscriptionMessage subscriptionMessage = new SubscriptionMessage(message, this);
        message.addSubscriptionMessage(subscriptionMessage);
        message.incrementReference();
        message.onMessageEvent(MessageEvent.DISTRIBUTED);
        subscriptionMessage.onSubscriptionEvent(SubscriptionEvent.ARRIVED);
    }

    /**
     * The consumer's receive takes a message already held here, else waits in the queue for an
     * undistributed one (a no-wait receive only while the queue is asked).
     */
    public void syncRequest(SyncMessageRequestMessage requestMessage) {
        SubscriptionSyncMessageRequest request = new SubscriptionSyncMessageRequest(msgQueue, requestMessage);
        if (msgQueue.handleSyncRequest(request) != null)
            return;
        QueueManager queueManager = getQueueManager();
        if (queueManager.isConsumptionSuspended())
            return;
        if (!request.isWait())
            msgQueue.addSyncRequest(request);
        try {
            if (queueManager.handleSyncRequest(new QueueSyncMessageRequest(this, request)) == null)
                queueManager.demandMessages(request.getTimeout());
        } finally {
            if (!request.isWait())
                msgQueue.removeSyncRequest(request);
        }
    }

    /**
     * A consumer that goes asynchronous also asks the other brokers of a cluster to hand on the
     * queue's messages that no consumer of theirs takes, as the shared subscriptions do.
     */
    @Override
    public void asyncRequest() {
        if (JMSClusterManager.isInitialized())
            JMSClusterManager.getInstance().getTransmitProtocol().demandAsyncTransmitRequest(getQueueManager().getClusterTargetInfo());
        super.asyncRequest();
    }

    @Override
    public void cancelAsyncRequest() {
        if (JMSClusterManager.isInitialized())
            JMSClusterManager.getInstance().getTransmitProtocol().cancelAsyncTransmitRequest(getQueueManager().getClusterTargetInfo());
    }

    /**
     * A consumer that can take messages again also takes those the queue could not give away.
     */
    @Override
    public void executeDispatch(boolean delegated) {
        super.executeDispatch(delegated);
        if (isDispatchable() && !isSuspended())
            getQueueManager().asyncRequest();
    }

    @Override
    void onDeliver(SubscriptionMessage message) {
        super.onDeliver(message);
        completeIfLast(message);
    }

    @Override
    public void recoverAsArrived(SubscriptionMessage message) {
        message.incrementReference();
        super.recoverAsArrived(message);
    }

    @Override
    public void recoverAsDelivered(boolean transacted, SubscriptionMessage message) {
        message.incrementReference();
        super.recoverAsDelivered(transacted, message);
    }

    public void recoverImmediately(MessageID messageID) {
        msgQueue.recover(messageID, true);
    }

    public void recoverWithDelay(MessageID messageID, long redeliveryDelay) {
        msgQueue.recoverWithDelay(messageID, redeliveryDelay);
    }

    /**
     * The unacknowledged and the undispatched messages go back to the queue for the other
     * consumers, then the subscription ends.
     */
    @Override
    public void consumerClosed() {
        super.consumerClosed();
        msgQueue.returnUnackedMessages();
        Set<SubscriptionMessage> returned = new HashSet<SubscriptionMessage>(msgQueue.removeQueuedMessages());
        returnToQueue(returned);
        shutdown(-1L);
        // the last consumer here no longer asks the other brokers for the queue's messages
        if (!getQueueManager().hasConsumers())
            cancelAsyncRequest();
    }

    void returnToQueue(Set<SubscriptionMessage> messages) {
        if (messages.isEmpty())
            return;
        for (SubscriptionMessage message : messages)
            message.decreaseReference();
        getQueueManager().recoverMessages(messages);
    }

    /**
     * The first call also removes the subscription from the queue and the registry.
     */
    @Override
    public void shutdown(long timeout) {
        boolean first = !shutdown.get();
        super.shutdown(timeout);
        if (first) {
            getQueueManager().removeSubscriber(getId());
            SubscriptionUtil.removeSubscription(getId());
        }
    }

    @Override
    String createName() {
        StringBuilder buf = new StringBuilder(64);
        buf.append("QSM[").append(getId()).append(':').append(subscription.getDestination()).append(']');
        buf.append('[').append(consumer == null ? "---" : consumer.toString()).append(']');
        return buf.toString();
    }

    /**
     * Holds the queue messages whose consumption was prepared in a transaction that the store
     * recovered, until the transaction ends. A rolled back message goes back to the queue; the
     * queue counts the manager as a consumer until it holds nothing.
     */
    public static class QueueRecoverySubscriptionManager extends QueueSubscriptionManager {
        private final AtomicBoolean completed = new AtomicBoolean(false);
        public QueueRecoverySubscriptionManager(QueueManager queueManager) throws InvalidSelectorException {
            super(PersistenceStoreManager.getInstance().getDurableSubscriptionStore().createUniqueID(), queueManager, null);
            queueManager.increaseRecoverySubscription();
        }

        @Override
        public void recoverImmediately(MessageID messageID) {
            SubscriptionMessage message = msgQueue.removeAcknowledge(messageID);
            if (message != null)
                returnToQueue(Collections.singleton(message));
            checkCompleted();
        }

        @Override
        public void recoverWithDelay(MessageID messageID, long redeliveryDelay) {
            recoverImmediately(messageID);
        }

        @Override
        void onDeliver(SubscriptionMessage message) {
            super.onDeliver(message);
            checkCompleted();
        }

        private void checkCompleted() {
            if (msgQueue.getAckQueueSize() == 0 && !shutdown.get() && completed.compareAndSet(false, true)) {
                shutdown(-1L);
                getQueueManager().decreaseRecoverySubscription();
            }
        }

        @Override
        String createName() {
            return "QRSM[" + getId() + ':' + subscription.getDestination() + ']';
        }
    }
}
