/*
 * Serves a non-durable topic consumer by taking its messages from a shared SubscriptionSharing
 * manager instead of a stream of its own. A sync request is first tried on the local queue, then
 * on the shared manager. If that still yields nothing and clustering is initialized, a demand is
 * scheduled to the cluster target of the transmit broker. Async requests, their cancellation and
 * consumer close are all passed on to the shared manager. Rolled-back messages are returned to the
 * shared manager's queue, not the local one.
 */
package jeus.jms.server.manager;

import javax.jms.JMSException;

import jeus.jms.common.message.MessageID;
import jeus.jms.common.message.admin.SyncMessageRequestMessage;
import jeus.jms.server.JMSEngine;
import jeus.jms.server.cluster.config.ClusterTargetInfo;
import jeus.jms.server.cluster.facility.impl.JMSClusterManager;
import jeus.jms.server.message.SubscriptionEvent;
import jeus.jms.server.message.SubscriptionMessage;
import jeus.util.collection.queue.ExecutableQueue;
import jeus.util.pool.ScheduleTask;
import jeus.util.pool.ScheduledExecutor;

public class InnerSubscriptionManager extends TopicNonDurableSubscriptionManager<TopicSubscription> {
    private SubscriptionSharing manager;
    private ClusterTargetInfo clusterTargetInfo;
    public InnerSubscriptionManager(SubscriptionSharing manager, long id, TopicManager topicManager, String selector, boolean noLocal) throws JMSException {
        super(new TopicSubscription(id, topicManager, selector, false, false, true, noLocal));
        this.manager = manager;

        // for scheduling sync demand
        clusterTargetInfo = manager.getTransmitBroker().getClusterTargetInfo();
    }

    @Override
    void onArrive(SubscriptionMessage message) {
        message.decreaseReference(); // inner topic subscription

        super.onArrive(message);        
    }

    @Override
    public void syncRequest(SyncMessageRequestMessage requestMessage) {
        TopicManager topicManager = subscription.getDestinationManager();
        SubscriptionSyncMessageRequest request = new SubscriptionSyncMessageRequest(msgQueue, requestMessage);

        // When the topic is closed the request is dropped without any answer.
        if (topicManager.closed.get()) {
            return;
        }

        // The local queue is tried first; the shared manager and the cluster are asked only if it
        // returns null.
        SubscriptionMessage message = msgQueue.handleSyncRequest(request);
        if (message == null) {

            try {
                /*
                 * A non-waiting request is registered in msgQueue while the
                 * shared subscription is asked, and removed again in the
                 * finally block.
                 */
                if(!request.isWait()){
                    msgQueue.addSyncRequest(request);
                }

                // While consumption on the topic is suspended, neither the shared manager nor the
                // cluster is asked.
                if (topicManager.isConsumptionSuspended() == false) {
                    message = manager.handleSyncRequest(new SharedSubscriptionSyncMessageRequest(this, request));
                    if (message == null && JMSClusterManager.isInitialized()) {
                        JMSClusterManager clusterManager = JMSEngine.getJMSClusterManager();
                        // The demand to the cluster target carries the request's own timeout.
                        clusterManager.getTransmitProtocol().scheduleDemand(clusterTargetInfo, request.getTimeout());
                    }
                }
            } finally {
                if(!request.isWait()){
                    msgQueue.removeSyncRequest(request);
                }
            }

        }
    }

    @Override
    public void asyncRequest() {
        msgQueue.cancelSyncRequests();

        // Instead of dispatching locally as the parent class does, the async request is handed to
        // the shared manager.
        this.manager.handleAsyncRequest();
    }

    @Override
    public void cancelAsyncRequest() {
        this.manager.handleCancelAsyncRequest();
    }

    @Override
    public void consumerClosed() {
        resetMessageConsumer();

        // Unlike the parent class, the local queue is not notified; this manager is removed from
        // the shared manager by its id.
        this.manager.removeSubscriptionManager(getId());
    }

    // for rollback
    @Override
    public void recoverImmediately(MessageID messageID) {
        // The message leaves the local acknowledge queue. If it is expired it only gets the
        // EXPIRED event; otherwise it is marked redelivered and recovered into the shared queue.
        // The shared queue is restarted in both cases.
        SubscriptionMessage message = msgQueue.removeAcknowledge(messageID);
        if (message != null) {
            if (message.isExpired()) {
                message.onSubscriptionEvent(SubscriptionEvent.EXPIRED);
            } else {
                message.getSubscriptionStatus().setCurrent((short) 1);
                message.setJMSRedelivered(true);

                manager.getMessageQueue().recover(message);
            }

            manager.getMessageQueue().startExecution();
        }
    }

    @Override
    public void recoverWithDelay(final MessageID messageID, long redeliveryDelay) {
        // The message is taken off the acknowledge queue at once, but expiry is checked only when
        // the task runs. For example, with a delay of 1000 a message that expires during that
        // second gets EXPIRED instead of being redispatched.
        final SubscriptionMessage message = msgQueue.removeAcknowledge(messageID);
        if (message != null) {
            ScheduleTask task = new ScheduleTask() {
                @Override
                public void run() {
                    if (message.isExpired()) {
                        message.onSubscriptionEvent(SubscriptionEvent.EXPIRED);
                    } else {
                        message.getSubscriptionStatus().setCurrent((short) 1);
                        message.setJMSRedelivered(true);

                        manager.getMessageQueue().dispatchMessage(message, ExecutableQueue.EnqueueReason.RECOVER);

                    }
                }
            };

            ScheduledExecutor.getInstance().schedule(task, redeliveryDelay);
        }
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder(32);
        buf.append("ISM[").append(getId()).append(':');
        // For example, id 7 with noLocal set and connectionID 3, with no consumer bound, gives
        // "ISM[7:<destination>:NC3:SM=<manager>][---]".
        buf.append(subscription.getDestination()).append((subscription.isNoLocal() ? ":NC" + connectionID : "")).append(':');
        buf.append("SM=").append(manager).append(']');
        buf.append('[').append((consumer == null) ? "---" : consumer.toString()).append(']');

        return buf.toString();
    }
}
