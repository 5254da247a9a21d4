package jeus.jms.server.cluster.facility.impl;

import java.util.LinkedList;
import java.util.List;

import javax.jms.JMSException;

import jeus.jms.common.message.MessageID;
import jeus.jms.server.cluster.config.ClusterTargetInfo;
import jeus.jms.server.cluster.config.DestinationInfo;
import jeus.jms.server.cluster.config.SubscriptionInfo;
import jeus.jms.server.cluster.facility.TransmissionUtil;
import jeus.jms.server.manager.TopicIdentifiedSubscription;
import jeus.jms.server.manager.MessageStatus;
import jeus.jms.server.manager.SubscriptionQueue;
import jeus.jms.server.manager.TopicSubscriptionManager;
import jeus.jms.server.message.EndpointStatsProvider;
import jeus.jms.server.message.MessageEvent;
import jeus.jms.server.message.ServerMessage;
import jeus.jms.server.message.SubscriptionMessage;
import jeus.jms.server.message.SubscriptionMessageEventListener;
import jeus.jms.server.store.SubscriptionMessageStoreAdaptor;
import jeus.util.collection.queue.ExecutableQueue;

/**
 * SubscriptionTransmitBroker transmits the messages of a topic subscription
 * within a JMS cluster.
 */
public class SubscriptionTransmitBroker<T extends TopicSubscriptionManager>
        extends AbstractTransmitBroker<SubscriptionMessage> {

    // back reference to its TopicSubscriptionManager
    protected T manager;

    // subscription store adaptor
    protected SubscriptionMessageStoreAdaptor storeAdaptor;

    // stats
    protected final EndpointStatsProvider stats;

    public SubscriptionTransmitBroker(T manager, SubscriptionQueue transmittableQueue,
                                      SubscriptionMessageStoreAdaptor storeAdaptor, EndpointStatsProvider stats) {
        super(manager.getDestinationManager());
        this.manager = manager;
        this.storeAdaptor = storeAdaptor;
        this.stats = stats;
        this.transmittableQueue = transmittableQueue;
        // The target depends on the runtime class. The distributed subclass targets the whole
        // destination; this class targets its own subscription.
        if (this instanceof DistributedSubscriptionTransmitBroker) {
            clusterTargetInfo = new DestinationInfo(manager.getDestinationManager().getDestination());
        } else {
            clusterTargetInfo = new SubscriptionInfo((TopicIdentifiedSubscription) manager.getSubscription());
            // Incoming transmissions find this broker by the subscription's identity.
            TransmissionUtil.registerTransmitBroker(((TopicIdentifiedSubscription) manager.getSubscription()).getIdentity(), this);
        }
    }

    /**
     * Triggers recovery
     */
    @Override
    public void triggerRecovery() {
        // Recovery is skipped entirely until the cluster manager is initialized.
        if (!JMSClusterManager.isInitialized()) {
            return;
        }

        // Pending transmitted messages are registered with the protocol before base recovery runs,
        // and only when some exist.
        if (transmittedQueue.getSize() > 0) {
            protocol.registerPendingTransmitted(this);
        }
        super.triggerRecovery();
    }

    /**
     * Completes recovery
     */
    @Override
    public void completeRecovery() {
        super.completeRecovery();
        // The recovery lock is cleared after base completion. compareAndSet makes a repeated call
        // a no-op.
        recoveryLock.compareAndSet(true, false);
    }

    /* (non-Javadoc)
     * @see jeus.jms.server.cluster.facility.impl.AbstractTransmitBroker#getClusterTargetInfo()
     */
    @Override
    public ClusterTargetInfo getClusterTargetInfo() {
        return clusterTargetInfo;
    }

    /**
     * Handles the messages arrived from the remote server.
     *
     * @param messages
     * @throws JMSException
     */
    @Override
    public void handleTransmit(List<ServerMessage> messages) throws JMSException {

        // Base handling runs first. Then each arrived message is wrapped for this subscription.
        super.handleTransmit(messages);

        List<SubscriptionMessage> subscriptionMessages = new LinkedList<SubscriptionMessage>();

        // subscription messages should be created from new subscription status.
        for (ServerMessage message : messages) {
            SubscriptionMessage subscriptionMessage = new SubscriptionMessage(message, manager);
            subscriptionMessages.add(subscriptionMessage);
            // This back link is what transmitConfirmInternal later iterates through
            // getSubscriptionMessages().
            message.addSubscriptionMessage(subscriptionMessage);
            subscriptionMessage.getSubscriptionStatus().setCurrent((short) 2);
        }
        // All wrappers created in this call are stored in one call after the loop.
        storeAdaptor.received(subscriptionMessages);

        // If this broker cannot transmit, cancel its demand
        if (!requestSender.isTransmittable()) {
            protocol.cancelDemand(this);
        }
    }

    @Override
    public List<MessageID> checkTransmit(List<MessageID> messageIDs) {
        // Delegated to the destination-level broker, not answered by this subscription.
        return destManager.getTransmitBroker().checkTransmit(messageIDs);
    }

    /**
     * Registers its target JMS server and triggers dispatch.
     */
    @Override
    public void registerTargetServer(String targetServer) {
        super.registerTargetServer(targetServer);

        // The dispatch flag is true only when the transmittable queue holds messages.
        manager.executeDispatch(transmittableQueue.isEmpty() ? false : true);
    }

    /**
     * Returns the pending transmitted messages
     *
     * @return
     */
    @Override
    public List<ServerMessage> getPendingTransmitted() {
        List<ServerMessage> result = new LinkedList<ServerMessage>();
        // The result is a new list, so callers may change it without touching the queue.
        for (SubscriptionMessage message : transmittedQueue.getQueueAsList()) {
            result.add(message);
        }

        return result;
    }

    /**
     * Marks the subscription messages of the transmitted messages as arrived and
     * dispatches them into this broker's queue for delivery to local consumers.
     *
     * @param messages
     * @param transmittedStatuses
     */
    @Override
    protected void transmitConfirmInternal(List<ServerMessage> messages, List<MessageStatus> transmittedStatuses) {

        // The listener is read once per call. When it is null, the before and after hooks are
        // skipped.
        SubscriptionMessageEventListener eventListener = SubscriptionMessage.getSubscriptionMessageEventListener();

        for (ServerMessage message : messages) {
            message.onMessageEvent(MessageEvent.DISTRIBUTED);
            // One reference is taken per subscription message, so a message with two subscription
            // messages gains two.
            for (SubscriptionMessage subscriptionMessage : message.getSubscriptionMessages()) {

                // prepare arrival
                message.incrementReference();

                // onBeforeArrive event
                if (eventListener != null) {
                    eventListener.onBeforeArrive(subscriptionMessage);
                }

                // update status
                subscriptionMessage.getSubscriptionStatus().setCurrent((short) 1);

                // try to store arrival
                storeAdaptor.arrivedAfterTransmit(subscriptionMessage);

                // message event handling
                stats.arrived(message);

                // enqueue
                ((SubscriptionQueue) transmittableQueue).dispatchMessage(subscriptionMessage,
                        ExecutableQueue.EnqueueReason.ENQUEUE);

                // onAfterArrive event
                if (eventListener != null) {
                    eventListener.onAfterArrive(subscriptionMessage);
                }
            }
        }
    }

    /**
     * Stores messages as transmitted and enqueues them into the transmitted queue.
     *
     * @param messages
     */
    @Override
    protected void prepareTransmitInternal(List<ServerMessage> messages) {

        // Storing and enqueuing happen under the queue's lock, so other code synchronizing on it
        // never sees the batch half enqueued.
        synchronized (transmittedQueue) {
            for (ServerMessage serverMessage : messages) {
                // Every message here must be a SubscriptionMessage, or the cast throws
                // ClassCastException.
                SubscriptionMessage message = (SubscriptionMessage) serverMessage;
                // store MessageStatus as transmitted with subscription.
                storeAdaptor.transmitted(message);

                // enqueue
                transmittedQueue.enqueue(message);
            }
        }
    }

    @Override
    protected void completeTransmitInternal(List<ServerMessage> messages, boolean committed) {
        // On commit, COMPLETED fires only when decreaseReference reports that the last reference
        // is gone.
        if (committed) {
            for (ServerMessage message : messages) {
                // mark message as delivered in the store
                storeAdaptor.delivered((SubscriptionMessage) message);

                // decrement reference and handle if value is 0.
                if (message.decreaseReference()) {
                    destManager.onMessageEvent(message, MessageEvent.COMPLETED);
                }
            }
        } else {
            // On rollback, the store is rolled back first, then the manager is given the message
            // ID to recover.
            for (ServerMessage message : messages) {
                // rollback message in the store
                storeAdaptor.rollback((SubscriptionMessage) message);

                manager.recoverFromTransmit(message.getMessageID());
            }
        }
    }

    @Override
    protected void recoverTransmitInternal(List<SubscriptionMessage> messages) {

        // This follows the same path as an uncommitted completion, one message at a time.
        for (SubscriptionMessage message : messages) {
            // rollback to message to store.
            storeAdaptor.rollback(message);
            manager.recoverFromTransmit(message.getMessageID());
        }
    }
}
