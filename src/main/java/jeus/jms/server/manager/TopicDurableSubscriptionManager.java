/*
 * Keeps the message queue of one durable topic subscription on a broker and moves that
 * subscription's messages between brokers of a cluster. Messages handed over by another broker
 * enter receivedQueue through handleTransmit and leave it through transmitConfirm, which
 * dispatches them to msgQueue, or through cancelTransmit or cancelAllTransmit, which deletes them.
 * Messages sent to another broker enter transmittedQueue through prepareTransmit and leave it
 * through completeTransmit, recoverTransmit or recoverAllTransmit. recoverAsReceived and
 * recoverAsTransmitted refill both queues and set recoveryLock, which keeps retrieveMessage idle
 * until completeRecovery. Admin operations list, count, remove, move and export what msgQueue
 * holds, under the same rules as consumption.
 */
package jeus.jms.server.manager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.jms.JMSException;
import javax.management.InstanceAlreadyExistsException;
import javax.management.ObjectName;

import jeus.jms.common.JeusJMSProperties;
import jeus.jms.common.message.MessageID;
import jeus.jms.common.message.MessageInfo;
import jeus.jms.common.message.MessageView;
import jeus.jms.common.message.admin.SyncMessageRequestMessage;
import jeus.jms.common.message.selector.MessageCheck;
import jeus.jms.common.util.JMSExceptionFactory;
import jeus.jms.common.util.JMSMessageExporter;
import jeus.jms.common.util.log.JeusMessage_JMS;
import jeus.jms.common.util.log.JeusMessage_JMS5;
import jeus.jms.common.util.log.LogUtils;
import jeus.jms.server.JMSEngine;
import jeus.jms.server.cluster.JMSClusterProperties;
import jeus.jms.server.cluster.config.ClusterTargetInfo;
import jeus.jms.server.cluster.config.SubscriptionInfo;
import jeus.jms.server.cluster.facility.MessageReceiver;
import jeus.jms.server.cluster.facility.MessageTransmitter;
import jeus.jms.server.cluster.facility.TransmitProtocol;
import jeus.jms.server.cluster.facility.impl.JMSClusterManager;
import jeus.jms.server.cluster.facility.impl.RemoteSyncMessageRequest;
import jeus.jms.server.cluster.listener.TransmitEventListener;
import jeus.jms.server.mbean.JMSDurableSubscriptionResource;
import jeus.jms.server.message.MessageEvent;
import jeus.jms.server.message.ServerMessage;
import jeus.jms.server.message.SubscriptionEvent;
import jeus.jms.server.message.SubscriptionEventTask;
import jeus.jms.server.message.SubscriptionMessage;
import jeus.jms.server.message.SubscriptionMessageEventListener;
import jeus.jms.server.store.DurableSubscriptionMessageStoreAdaptor;
import jeus.jms.server.store.PersistenceStoreManager;
import jeus.jms.server.xa.XAConsumption;
import jeus.jms.server.xa.XATopicDurableSubscription;

public class TopicDurableSubscriptionManager
        extends
        TopicSubscriptionManager<TopicDurableSubscription, DurableSubscriptionMessageStoreAdaptor>
        implements MessageReceiver, MessageTransmitter {

    /**
     * Server messages from another broker that are stored but not yet confirmed. handleTransmit
     * and recoverAsReceived fill it; transmitConfirm, cancelTransmit and cancelAllTransmit empty
     * it.
     */
    private final ServerMessageQueue receivedQueue;

    /**
     * Subscription messages handed to another broker whose outcome is still open. prepareTransmit
     * and recoverAsTransmitted fill it; completeTransmit and recoverTransmit take entries out.
     */
    private final SubscriptionMessageQueue transmittedQueue;

    /**
     * Set to true by recoverAsReceived or recoverAsTransmitted, and set back to false only by
     * completeRecovery. While it is true, retrieveMessage returns an empty list and registers no
     * remote request.
     */
    protected AtomicBoolean recoveryLock;

    /**
     * Set by registerMBean and cleared by deregisterMBean, so it is null once the subscription has
     * shut down.
     */
    public JMSDurableSubscriptionResource resource;

    /**
     * Shared by every instance. It stays null when the property names no class or the class cannot
     * be created, so each call site checks for null first.
     */
    protected static TransmitEventListener transmitEventListener;

    static {
        // The class named by the property is loaded and built with its no-argument constructor.
        // The three caught failures only print a stack trace, and the listener then stays null.
        String listenerName = JeusJMSProperties.TRANSMIT_EVENT_LISTENER;
        if (listenerName != null) {
            try {
                transmitEventListener = (TransmitEventListener) Class.forName(listenerName)
                        .newInstance();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * registerMBean runs before initialize, so a duplicate MBean name makes construction fail with
     * a JMSException before anything else is set up. The two transfer queues and recoveryLock are
     * assigned last, so they are still null while registerMBean and initialize run.
     */
    public TopicDurableSubscriptionManager(TopicDurableSubscription subscription)
            throws JMSException {
        super(subscription);
        registerMBean();
        initialize();
        this.receivedQueue = new ServerMessageQueue();
        this.transmittedQueue = new SubscriptionMessageQueue();
        this.recoveryLock = new AtomicBoolean(false);
    }

    @Override
    protected DurableSubscriptionMessageStoreAdaptor createSubscriptionMessageStore() {
        // The adaptor comes from the PersistenceStoreManager singleton and is bound to this
        // manager.
        return PersistenceStoreManager.getInstance()
                .createDurableSubscriptionMessageStoreAdaptor(this);
    }

    @Override
    void initializeMsgQueue() {
        // A subscription that needs sorting gets a queue ordered by its key and type, in the
        // direction given by isAscending. Otherwise the queue takes its default order.
        if (subscription.needSort()) {
            msgQueue = new SubscriptionQueue(this, subscription.isAscending(),
                    subscription.getKey(), subscription.getType());
        } else {
            msgQueue = new SubscriptionQueue(this);
        }
    }

    public boolean isSelected(ServerMessage message) {
        // Besides the inherited selection, the message ID must be at or above the subscription's
        // least valid ID. For example, with a least valid ID of 100, message 99 is rejected and
        // message 100 is accepted. removeAllMessages raises this bound.
        return super.isSelected(message) && subscription.getLeastValidID() <= message.getId();
    }

    public XAConsumption createXAConsumption(MessageID messageID) {
        // Only a message that findAcknowledge finds can join an XA consumption. For an unknown ID
        // the caller gets null.
        SubscriptionMessage message = findAcknowledge(messageID);
        return message != null ? new XATopicDurableSubscription(this, message) : null;
    }

    void attachConsumer(boolean noLocal) throws JMSException {
        // checkConsumer throws while a consumer is active, so the noLocal flag only changes when
        // no consumer is attached.
        checkConsumer();

        subscription.setNoLocal(noLocal);
    }

    public void recoverAsArrived(SubscriptionMessage message) {
        // Each recovered subscription message takes one reference before it is queued. onRemove or
        // completeTransmit later releases that reference through decreaseReference.
        message.incrementReference();
        super.recoverAsArrived(message);
    }

    public void recoverAsDelivered(boolean transacted, SubscriptionMessage message) {
        message.incrementReference();
        super.recoverAsDelivered(transacted, message);
    }

    @Override
    public boolean enqueueMessage(ServerMessage message) {
        // A message whose current status is 32 is rejected without reaching the inherited enqueue,
        // and the method then returns false.
        return (message.getStatus().getCurrent() != 32) && super.enqueueMessage(message);
    }

    /**
     * Accepts a batch from another broker. The topic manager records the batch, each message is
     * wrapped and linked to this subscription, the whole batch is stored in one call, and the
     * server messages wait in receivedQueue until transmitConfirm or a cancel. Nothing is
     * dispatched to consumers here.
     */
    public void handleTransmit(List<ServerMessage> messages) throws JMSException {
        TopicManager manager = (TopicManager) getDestinationManager();

        manager.received(messages);

        // update store
        List<SubscriptionMessage> subscriptionMessages = new LinkedList<SubscriptionMessage>();
        for (ServerMessage message : messages) {
            SubscriptionMessage subscriptionMessage = new SubscriptionMessage(message, this);
            subscriptionMessages.add(subscriptionMessage);
            message.addSubscriptionMessage(subscriptionMessage);
            // The status is set before the batch goes to storeAdaptor.received.
            subscriptionMessage.getSubscriptionStatus().setCurrent((short) 2);
        }
        storeAdaptor.received(subscriptionMessages
                .toArray(new SubscriptionMessage[subscriptionMessages.size()]));

        // update receivedQueue
        receivedQueue.enqueueMessages(messages.toArray(new ServerMessage[messages.size()]));

        // Any cluster demand still open for this subscription is cancelled once messages have
        // arrived.
        JMSClusterManager.getInstance().getTransmitProtocol().cancelDemand(this);
    }

    /**
     * Confirms messages held in receivedQueue. An ID that is not queued, including the second copy
     * of a duplicate, is skipped without error. Each confirmed message first has its status
     * removed from the destination manager. Then every subscription message linked to it takes a
     * reference, is marked as status 1 and stored as arrived, is counted in stats, and is
     * dispatched to msgQueue. The per-message listener hooks run around each of these steps, and
     * the transmit listener hooks run around the whole batch.
     */
    public void transmitConfirm(List<MessageID> messageIDs) {
        SubscriptionMessageEventListener eventListener = SubscriptionMessage
                .getSubscriptionMessageEventListener();

        // confirm receipt
        List<ServerMessage> messages = new LinkedList<ServerMessage>();
        List<MessageStatus> statuses = new LinkedList<MessageStatus>();
        for (MessageID messageID : messageIDs) {
            ServerMessage message = receivedQueue.removeMessage(messageID);
            if (message != null) {
                messages.add(message);
                statuses.add(message.getStatus());
            }
        }

        if (transmitEventListener != null) {
            transmitEventListener.onBeforeArrive(messages);
        }

        getDestinationManager().removeStatuses(statuses);

        for (ServerMessage message : messages) {
            // event
            message.onMessageEvent(MessageEvent.DISTRIBUTED);

            // These are the subscription messages that handleTransmit linked to the message.
            Iterator<SubscriptionMessage> iterator = message.getSubscriptionMessages().iterator();
            // arrived
            while (iterator.hasNext()) {
                SubscriptionMessage subscriptionMessage = iterator.next();
                // increase reference
                message.incrementReference();

                if (eventListener != null) {
                    eventListener.onBeforeArrive(subscriptionMessage);
                }

                subscriptionMessage.getSubscriptionStatus().setCurrent((short) 1);
                storeAdaptor.arrivedAfterTransmit(subscriptionMessage);

                stats.arrived(message);

                // dispatch to consumer
                msgQueue.dispatchMessage(subscriptionMessage,
                        DispatchMessageQueue.EnqueueReason.ENQUEUE);

                if (eventListener != null) {
                    eventListener.onAfterArrive(subscriptionMessage);
                }

            }
        }

        if (transmitEventListener != null) {
            transmitEventListener.onAfterArrive(messages);
        }
    }

    public void cancelAllTransmit() {
        // A snapshot of receivedQueue is taken first for the store and status removal. The REMOVED
        // events then go to the messages that removeQueuedMessages actually drains.
        List<ServerMessage> messages = receivedQueue.getQueueAsList();
        List<MessageStatus> statuses = new LinkedList<MessageStatus>();
        for (ServerMessage message : messages) {
            statuses.add(message.getStatus());
        }

        getDestinationManager().removeStoreMessages(messages);
        getDestinationManager().removeStatuses(statuses);
        for (ServerMessage message : receivedQueue.removeQueuedMessages()) {
            message.onMessageEvent(MessageEvent.REMOVED);
        }
    }

    /**
     * Works like transmitConfirm for the lookup and also skips unknown IDs. The found messages are
     * deleted from the store and get a REMOVED event instead of being dispatched.
     */
    public void cancelTransmit(List<MessageID> messageIDs) {
        List<ServerMessage> messages = new LinkedList<ServerMessage>();
        List<MessageStatus> statuses = new LinkedList<MessageStatus>();
        // cancel receipt
        for (MessageID messageID : messageIDs) {
            ServerMessage message = receivedQueue.removeMessage(messageID);
            if (message != null) {
                messages.add(message);
                statuses.add(message.getStatus());
            }
        }

        getDestinationManager().removeStoreMessages(messages);
        getDestinationManager().removeStatuses(statuses);

        // message event
        for (ServerMessage message : messages) {
            message.onMessageEvent(MessageEvent.REMOVED);

        }
    }

    public List<MessageID> checkTransmit(List<MessageID> messageIDs) {
        return getDestinationManager().checkTransmit(messageIDs);
    }

    public List<ServerMessage> getPendingReceived() {
        return receivedQueue.getQueueAsList();
    }

    public List<ServerMessage> getPendingTransmitted() {
        // The elements are copied one by one because a List of SubscriptionMessage cannot be
        // returned as a List of ServerMessage under Java generics.
        List<ServerMessage> result = new LinkedList<ServerMessage>();
        for (SubscriptionMessage message : transmittedQueue.getQueueAsList()) {
            result.add(message);
        }
        return result;
    }

    public ClusterTargetInfo getClusterTargetInfo() {
        // This target identifies the subscription in the cluster demand and transmit calls.
        return new SubscriptionInfo(subscription);
    }

    @Override
    void onRemove(SubscriptionMessage message) {
        // The message is marked as status 5 and stored as delivered. Only when decreaseReference
        // reports the last reference does the destination manager get COMPLETED.
        message.getSubscriptionStatus().setCurrent((short) 5);
        storeAdaptor.delivered(message);
        if (message.decreaseReference()) {
            subscription.getDestinationManager().onMessageEvent(message, MessageEvent.COMPLETED);
        }
    }

    /**
     * Tries to satisfy a synchronous receive from the local queue first. When nothing is
     * dispatched and the cluster is running, a demand is scheduled on the other brokers with the
     * request's timeout.
     */
    public void syncRequest(SyncMessageRequestMessage message) {
        SyncMessageRequest<SubscriptionMessage> request = new SubscriptionSyncMessageRequest(
                msgQueue, message);
        ServerMessage dispatchedMessage = msgQueue.handleSyncRequest(request);
        if (dispatchedMessage == null) {
            if (JMSClusterManager.isInitialized()) {
                JMSClusterManager.getInstance().getTransmitProtocol()
                        .scheduleDemand(getClusterTargetInfo(), request.getTimeout());
            }
        }
    }

    /**
     * A consumer that goes asynchronous also asks the other brokers of a cluster to hand on the
     * subscription's messages that they keep, as the shared subscriptions do.
     */
    public void asyncRequest() {
        // Outside a cluster only the inherited asyncRequest runs.
        if (JMSClusterManager.isInitialized()) {
            JMSClusterManager.getInstance().getTransmitProtocol().demandAsyncTransmitRequest(getClusterTargetInfo());
        }
        super.asyncRequest();
    }

    /**
     * In a cluster, what no consumer here takes goes to the brokers whose consumers asked for the
     * subscription's messages (asyncRequest), after an arrival and after a dispatch pass.
     */
    void arrive(SubscriptionMessage message) {
        super.arrive(message);
        transmit();
    }

    public void executeDispatch(boolean delegated) {
        super.executeDispatch(delegated);
        transmit();
    }

    /**
     * Hands the whole local queue to transmitBroker. This happens only when the cluster is
     * initialized, no consumer is active here, and transmitBroker reports that it can transmit.
     * Otherwise the messages stay queued for local consumers.
     */
    void transmit() {
        if (JMSClusterManager.isInitialized() && !isActive() && transmitBroker.isTransmittable()) {
            transmitBroker.dispatchMessage(msgQueue.removeAll());
        }
    }

    /**
     * Serves another broker's demand. It makes exactly MESSAGES_PER_REQUEST calls to
     * retrieveMessage and skips the null results. For example, with a limit of 10 and 3 messages
     * available, the list holds 3 messages. An empty result registers a remote request so that a
     * later arrival can go to the demanding broker within the timeout. While recovery is locked or
     * the subscription is suspended, the method returns an empty list and registers nothing.
     */
    public List<ServerMessage> retrieveMessage(String demandingBrokerName, ClusterTargetInfo target,
            long timeout) {
        List<ServerMessage> result = new LinkedList<ServerMessage>();
        if (!recoveryLock.get() && !isSuspended()) {
            for (int i = 0; i < JMSClusterProperties.MESSAGES_PER_REQUEST; ++i) {
                SubscriptionMessage message = msgQueue.retrieveMessage();
                if (message != null)
                    result.add(message);
            }
            if (result.size() == 0) {
                msgQueue.addSyncRequest(new RemoteSyncMessageRequest<SubscriptionMessage>(
                        demandingBrokerName, target, timeout));
            }
        }
        return result;
    }

    /**
     * Every element must be a SubscriptionMessage, because the cast runs before any listener or
     * store call. The messages are stored as transmitted and then held in transmittedQueue until
     * completeTransmit or a recover call.
     */
    public void prepareTransmit(List<ServerMessage> messages) {
        List<SubscriptionMessage> subscriptionMessages = new LinkedList<SubscriptionMessage>();
        for (ServerMessage message : messages) {
            subscriptionMessages.add((SubscriptionMessage) message);
        }

        if (transmitEventListener != null) {
            transmitEventListener.onBeforeTransmit(messages);
        }

        storeAdaptor.transmitted(subscriptionMessages
                .toArray(new SubscriptionMessage[subscriptionMessages.size()]));

        if (transmitEventListener != null) {
            transmitEventListener.onAfterTransmit(messages);
        }

        transmittedQueue.enqueueMessages(subscriptionMessages
                .toArray(new SubscriptionMessage[subscriptionMessages.size()]));
    }

    @Override
    public void recoverTransmit(List<MessageID> messages) {
        List<SubscriptionMessage> subscriptionMessages = new LinkedList<SubscriptionMessage>();
        for (MessageID messageID : messages) {
            subscriptionMessages.add(transmittedQueue.removeMessage(messageID));
        }
        storeAdaptor.rollback(subscriptionMessages
                .toArray(new SubscriptionMessage[messages.size()]));

        for (MessageID messageID : messages) {
            recoverFromTransmit(messageID);
        }
    }

    @Override
    public void recoverAllTransmit() {
        List<ServerMessage> messages = new LinkedList<ServerMessage>();
        List<SubscriptionMessage> subscriptionMessages = transmittedQueue.getQueueAsList();
        for (SubscriptionMessage subscriptionMessage : subscriptionMessages) {
            messages.add(subscriptionMessage);
        }
        storeAdaptor.rollback(subscriptionMessages
                .toArray(new SubscriptionMessage[messages.size()]));
        for (ServerMessage message : messages) {
            recoverFromTransmit(message.getMessageID());
        }
    }

    /**
     * Only messages still in transmittedQueue whose ID appears in the list are handled, and other
     * IDs are ignored. On success the messages are stored as delivered and each releases a
     * reference, with COMPLETED sent when that was the last one. On failure they are rolled back
     * and recovered as in recoverTransmit. The listener hooks run only on success.
     */
    public void completeTransmit(List<MessageID> messageIDs, boolean success) {
        List<SubscriptionMessage> subscriptionMessages = new LinkedList<SubscriptionMessage>();
        List<ServerMessage> messages = new LinkedList<ServerMessage>();
        for (SubscriptionMessage message : transmittedQueue.getQueueAsList()) {
            if (messageIDs.contains(message.getMessageID())) {
                subscriptionMessages.add(message);
                messages.add(message);
                transmittedQueue.removeMessage(message.getMessageID());
            }
        }

        if (transmitEventListener != null && success) {
            transmitEventListener.onBeforeComplete(messages);
        }

        if (success) {
            storeAdaptor.delivered(subscriptionMessages
                    .toArray(new SubscriptionMessage[subscriptionMessages.size()]));
            for (ServerMessage serverMessage : messages) {
                if (serverMessage.decreaseReference()) {
                    subscription.getDestinationManager().onMessageEvent(serverMessage,
                            MessageEvent.COMPLETED);
                }
            }
        } else {
            storeAdaptor.rollback(subscriptionMessages
                    .toArray(new SubscriptionMessage[subscriptionMessages.size()]));
            for (ServerMessage message : messages) {
                recoverFromTransmit(message.getMessageID());
            }
        }

        if (transmitEventListener != null && success) {
            transmitEventListener.onAfterComplete(messages);
        }
    }

    public void recoverAsReceived(ServerMessage message) {
        // Used while the broker rebuilds state. compareAndSet leaves the lock set on repeated
        // calls.
        receivedQueue.enqueueMessage(message);
        recoveryLock.compareAndSet(false, true);
    }

    public void recoverAsTransmitted(ServerMessage message) {
        transmittedQueue.enqueueMessage((SubscriptionMessage) message);
        recoveryLock.compareAndSet(false, true);
    }

    /**
     * Does nothing outside a cluster. Otherwise only a non-empty queue is registered with the
     * transmit protocol, so a subscription with nothing pending starts no recovery.
     */
    public void triggerRecovery() {
        if (!JMSClusterManager.isInitialized())
            return;
        TransmitProtocol protocol = JMSClusterManager.getInstance().getTransmitProtocol();
        if (transmittedQueue.getSize() > 0) {
            protocol.registerPendingTransmitted(this);
        }
        if (receivedQueue.getSize() > 0) {
            protocol.registerPendingReceived(this);
        }
    }

    public void completeRecovery() {
        // Reopens retrieveMessage for remote demands once recovery has been handled.
        recoveryLock.compareAndSet(true, false);
    }

    protected synchronized void resetMessageConsumer() {
        // Whether a consumer was present is read before the inherited reset, which may change
        // consumer. The async transmit request is cancelled only when there was a consumer to have
        // made it.
        boolean hadConsumer = consumer != null;
        super.resetMessageConsumer();
        if (JMSClusterManager.isInitialized()) {
            // Any outstanding cluster demand for this subscription is cancelled when the consumer
            // is reset, and so is the consumer's ask for its messages (asyncRequest).
            JMSClusterManager.getInstance().getTransmitProtocol().cancelDemand(this);
            if (hadConsumer) {
                JMSClusterManager.getInstance().getTransmitProtocol().cancelAsyncTransmitRequest(getClusterTargetInfo());
            }
        }
    }

    @Override
    public boolean isDurable() {
        return true;
    }

    @Override
    public void consumerClosed() {
        // Messages still awaiting acknowledgement go back into the queue after the inherited
        // close.
        super.consumerClosed();

        // return unacked messages
        msgQueue.returnUnackedMessages();

    }

    @Override
    public void shutdown(long timeout) {
        super.shutdown(timeout);
        // The MBean is removed only after the inherited shutdown has run.
        deregisterMBean();
    }

    public void registerMBean() throws JMSException {
        try {
            // The MBean is named from the subscription identity under the destination manager's
            // ObjectName. If a resource with that name already exists, the error is turned into a
            // JMSException carrying the identity.
            ObjectName parent = subscription.getDestinationManager().getObjectName();
            resource = JMSDurableSubscriptionResource.createMBean(subscription.getIdentity()
                    .toString(), parent, this);
        } catch (InstanceAlreadyExistsException e) {
            throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._6339, subscription
                    .getIdentity(), 11);
        }
    }

    public void deregisterMBean() {
        // Can be called more than once, because a null resource is skipped.
        if (resource != null) {
            resource.destroyMBean();
        }
        resource = null;
    }

    public void unsubscribe() throws JMSException {
        ((TopicManager) getDestinationManager()).removeDurableSubscriber(getId(), true);
    }

    public List<MessageInfo> getMessageInfo(String selector) throws JMSException {
        // Filters a snapshot list of msgQueue with the selector and returns the results in queue
        // order.
        MessageCheck check = new MessageCheck(selector);
        List<MessageInfo> result = new ArrayList<MessageInfo>();

        for (Iterator<SubscriptionMessage> iterator = msgQueue.getQueueAsList().iterator(); iterator
                .hasNext();) {
            SubscriptionMessage msg = iterator.next();
            if (check.isSelected(msg)) {
                result.add(MessageInfo.createMessageInfo(msg.getMessageType(), msg));
            }
        }
        return result;
    }

    public List<MessageInfo> getMessageInfo(String selector, int offset, int size)
            throws JMSException {
        // Selection runs before the offset check, so selector errors come first. A negative offset
        // throws. An offset past the end returns an empty list, and a negative size returns
        // everything from the offset on. For example, with 5 selected messages, offset 2 and size
        // 2 return the messages at positions 2 and 3. Offset 5 yields an empty list through
        // listIterator, and offset 6 yields one through the early return.
        List<MessageInfo> selectedMessages = getMessageInfo(selector);
        List<MessageInfo> pagedMessages = new ArrayList<MessageInfo>();
        if (offset < 0) {
            throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._3128);
        }
        if (selectedMessages.size() < offset) {
            return pagedMessages;
        }
        Iterator<MessageInfo> iter = selectedMessages.listIterator(offset);
        while ((size < 0 || pagedMessages.size() < size) && iter.hasNext()) {
            pagedMessages.add(iter.next());
        }
        return pagedMessages;
    }

    public boolean hasRemainingMessages() {
        return msgQueue.getSize() > 0;
    }

    public int getRemainingMessages(String selector) throws JMSException {
        // Counts selector matches over a snapshot of msgQueue without building MessageInfo
        // objects.
        MessageCheck check = new MessageCheck(selector);
        int count = 0;
        for (Iterator<SubscriptionMessage> iterator = msgQueue.getQueueAsList().iterator(); iterator
                .hasNext();) {
            SubscriptionMessage msg = iterator.next();
            if (check.isSelected(msg)) {
                count++;
            }
        }
        return count;
    }

    public void removeMessage(MessageID messageID) throws JMSException {
        // Refused while the engine is suspended. A message that is found is taken out of the
        // queue, but the REMOVED subscription event fires only when its subscription status is 1.
        // An unknown ID is not an error.
        if (JMSEngine.getJMSEngine().isSuspended()) {
            throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._10001);
        }

        SubscriptionMessage message = msgQueue.removeMessage(messageID);
        if ((message != null) && (message.getSubscriptionStatus().isStatus((short) 1))) {
            message.onSubscriptionEvent(SubscriptionEvent.REMOVED);
        }
    }

    /**
     * Every parsed ID that removeMessage does not reject is counted, including IDs that are not in
     * the queue. IDs whose removal throws are logged and left out of the count.
     */
    public int removeMessages(List<String> messageID) throws JMSException {
        if (JMSEngine.getJMSEngine().isSuspended()) {
            throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._10001);
        }

        int count = 0;

        for (String id : messageID) {
            MessageID msgID = MessageID.parseMessageID(id);
            try {
                removeMessage(msgID);
                count++;
            } catch (JMSException e) {
                if (LogUtils.isLoggable(logger, JeusMessage_JMS5._6099_LEVEL)) {
                    LogUtils.log(logger, JeusMessage_JMS5._6099_LEVEL, JeusMessage_JMS5._6099, e);
                }
            }
        }
        return count;
    }

    /**
     * Requires no active consumer and no transaction in progress. The least valid ID is raised in
     * the store first, so that isSelected rejects older messages. Unacknowledged messages are
     * returned to the queue so that they are drained too. The REMOVED events run on
     * endpointExecutor, so they may finish after this method returns the drained count.
     */
    public int removeAllMessages() throws JMSException {
        if (JMSEngine.getJMSEngine().isSuspended()) {
            throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._10001);
        }

        checkConsumer();
        checkTransactionInProgress();

        PersistenceStoreManager.getInstance().getDurableSubscriptionStore()
                .increaseLeastValidID(subscription);

        msgQueue.returnUnackedMessages();

        List<SubscriptionMessage> messages = msgQueue.removeQueuedMessages();
        for (SubscriptionMessage message : messages)
            endpointExecutor.execute(new SubscriptionEventTask(message, SubscriptionEvent.REMOVED));

        return messages.size();
    }

    public void checkConsumer() throws JMSException {
        if (isActive()) {
            throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._4167);
        }
    }

    String createName() {
        // Builds a name such as "DTSM[id:destination:identity:NC<connectionID>][consumer]". The NC
        // part appears only for a noLocal subscription, and --- replaces the consumer when none is
        // attached.
        StringBuilder buf = new StringBuilder(96);
        buf.append("DTSM[").append(subscription.getId()).append(':')
                .append(subscription.getDestination()).append(':');
        buf.append(subscription.getIdentity())
                .append(subscription.isNolocal() ? (":NC" + connectionID) : "").append(']');
        buf.append('[').append(consumer == null ? "---" : consumer.toString()).append(']');
        return buf.toString();
    }

    @Override
    public SubscriptionStatus createSubscriptionStatus(ServerMessage message) {
        // The status carries the subscription's least valid ID at the moment the status is
        // created.
        return new TopicDurableSubscriptionStatus(message.getId(), getId(), subscription.getLeastValidID());
    }

    /**
     * Returns null for an unknown ID. An IOException from building the header view becomes a
     * JMSException.
     */
    public MessageView getMessageView(String id) throws JMSException {
        MessageID messageID = MessageID.parseMessageID(id);
        ServerMessage message = msgQueue.getMessage(messageID);
        if (message == null) {
            return null;
        }

        try {
            return MessageView.createMessageHeaderInfo(message.getMessageType(), message);
        } catch (IOException e) {
            if (LogUtils.isLoggable(logger, JeusMessage_JMS5._6098_LEVEL)) {
                LogUtils.log(logger, JeusMessage_JMS5._6012_LEVEL, JeusMessage_JMS5._6098, e);
            }
            throw JMSExceptionFactory.createJMSException(e);
        }
    }

    /**
     * Refused while the engine is suspended or when the target is this subscription's own
     * destination. The lookup and move run under the queue's executing lock, and an unknown ID
     * throws.
     */
    public void moveMessage(String id, String targetDestName) throws JMSException {
        if (JMSEngine.getJMSEngine().isSuspended()) {
            throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._10001);
        }

        checkDestination(targetDestName);

        synchronized (msgQueue.getExecutingLock()) {
            MessageID messageID = MessageID.parseMessageID(id);
            ServerMessage message = msgQueue.getMessage(messageID);
            if (message == null) {
                throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._2239, id);
            }
            DestinationManager target = DestinationUtil.getDestinationManager(targetDestName);

            if (LogUtils.isLoggable(logger, JeusMessage_JMS5._6095_LEVEL)) {
                LogUtils.log(logger, JeusMessage_JMS5._6095_LEVEL, JeusMessage_JMS5._6095,
                        new Object[]{id, this, target});
            }
            moveMessageInternal(messageID, target);
        }
    }

    /**
     * Each ID found in the queue is removed from the caller's collection before its move is tried,
     * so the collection must allow removal. Afterwards the collection holds the IDs that were not
     * found, and the returned list holds the IDs whose move or parsing threw a JMSException.
     */
    public Collection<String> moveMessages(Collection<String> id, String targetDestName)
            throws JMSException {
        if (JMSEngine.getJMSEngine().isSuspended()) {
            throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._10001);
        }

        checkDestination(targetDestName);

        List<String> failedMessages = new ArrayList<String>();

        synchronized (msgQueue.getExecutingLock()) {
            DestinationManager target = DestinationUtil.getDestinationManager(targetDestName);

            for (Iterator<String> iter = id.iterator(); iter.hasNext();) {
                String msgID = iter.next();
                try {
                    MessageID messageID = MessageID.parseMessageID(msgID);
                    ServerMessage message = msgQueue.getMessage(messageID);
                    if (message == null) {
                        continue;
                    }
                    iter.remove();
                    
                    if (LogUtils.isLoggable(logger, JeusMessage_JMS5._6095_LEVEL)) {
                        LogUtils.log(logger, JeusMessage_JMS5._6095_LEVEL, JeusMessage_JMS5._6095,
                                new Object[]{id, this, target});
                    }

                    moveMessageInternal(messageID, target);
                } catch (JMSException e) {
                    failedMessages.add(msgID);
                }
            }
        }
        return failedMessages;
    }

    /**
     * Moves every message of a snapshot taken under the executing lock. Failed moves are reported
     * by JMS message ID and do not stop the loop.
     */
    public Collection<String> moveAllMessages(String targetDestName) throws JMSException {
        if (JMSEngine.getJMSEngine().isSuspended()) {
            throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._10001);
        }

        checkDestination(targetDestName);

        List<String> failedMessages = new ArrayList<String>();

        synchronized (msgQueue.getExecutingLock()) {
            DestinationManager target = DestinationUtil.getDestinationManager(targetDestName);

            for (SubscriptionMessage message : msgQueue.getQueueAsList()) {
                try {
                    MessageID messageID = message.getMessageID();
                    if (LogUtils.isLoggable(logger, JeusMessage_JMS5._6095_LEVEL)) {
                        LogUtils.log(logger, JeusMessage_JMS5._6095_LEVEL, JeusMessage_JMS5._6095,
                                new Object[]{messageID.getJMSMessageID(), this, target});
                    }

                    moveMessageInternal(messageID, target);
                } catch (JMSException e) {
                    failedMessages.add(message.getJMSMessageID());
                }
            }
        }
        return failedMessages;
    }

    /**
     * Copies the message from its meta header, prepares the copy for the target, and produces it
     * there. A produce failure leaves the original in this queue. After logging, the JMSException
     * is rethrown so that callers can record the failure.
     */
    private void moveMessageInternal(MessageID messageID, DestinationManager target)
            throws JMSException {
        try {
            // The message is taken out of this queue only after the target produces a copy. A target
            // that already holds the same ID only causes a log entry, and the move still goes
            // ahead.
            SubscriptionMessage message = msgQueue.getMessage(messageID);
            if (target.getMessage(messageID) != null) {
                if (!target.isConsumptionSuspended() && LogUtils.isLoggable(logger, JeusMessage_JMS5._6147_LEVEL))
                    LogUtils.log(logger, JeusMessage_JMS5._6147_LEVEL, JeusMessage_JMS5._6147, target.getDestinationName());
            }

            ServerMessage newMessage = new ServerMessage(message.getMetaHeader());
            message.shallowCopy(newMessage);
            newMessage.updateMessageContentsForMove(target);

            target.produce(newMessage, true);
            msgQueue.removeMessage(messageID);

            // The REMOVED event goes to the original message once the copy is in place and the
            // original has left the queue.
            message.onMessageEvent(MessageEvent.REMOVED);
        } catch (JMSException e) {
            if (LogUtils.isLoggable(logger, JeusMessage_JMS5._6011_LEVEL)) {
                LogUtils.log(logger, JeusMessage_JMS5._6097_LEVEL, JeusMessage_JMS5._6097, messageID, e);
            }
            throw e;
        }
    }

    /**
     * Found IDs are taken out of the caller's collection. If startTransmit succeeds, the messages
     * leave the local queue. If it fails, their JMS IDs are added back, so afterwards the
     * collection lists every ID that did not go out. This method uses
     * JMSClusterManager.getInstance without first checking isInitialized.
     */
    public void moveMessageWithTransmit(String serverName, Collection<String> messageID,
            String targetDestName) throws JMSException {
        if (JMSEngine.getJMSEngine().isSuspended()) {
            throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._10001);
        }

        checkDestination(targetDestName);

        ClusterTargetInfo clusterTarget = DestinationUtil.getDestinationManager(targetDestName)
                .getClusterTargetInfo();

        List<ServerMessage> messages = new ArrayList<ServerMessage>();

        for (Iterator<String> iter = messageID.iterator(); iter.hasNext();) {
            String id = iter.next();
            ServerMessage message = msgQueue.getMessage(MessageID.parseMessageID(id));
            if (message != null) {
                messages.add(message);
                iter.remove();
            }
        }

        if (JMSClusterManager.getInstance().getTransmitProtocol()
                .startTransmit(serverName, clusterTarget, messages)) {
            for (ServerMessage message : messages) {
                msgQueue.removeMessage(message.getMessageID());
            }
        } else {
            for (ServerMessage message : messages) {
                messageID.add(message.getJMSMessageID());
            }
        }
    }

    private void checkDestination(String targetDestName) throws JMSException {
        // The target is compared by name with this subscription's destination, and a match throws
        // a JMSException.
        if (targetDestName.equals(subscription.getDestinationManager().getDestinationName())) {
            throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._4800);
        }
    }

    /**
     * Unknown IDs are logged and skipped, so the remaining messages are still exported together in
     * one call. Any exception from the exporter becomes a JMSException.
     */
    public void exportMessages(List<String> messages, JMSMessageExporter exporter)
            throws JMSException {
        List<ServerMessage> exportingMessages = new ArrayList<ServerMessage>();

        for (String id : messages) {
            MessageID messageID = MessageID.parseMessageID(id);
            ServerMessage message = msgQueue.getMessage(messageID);
            try {
                if (message == null) {
                    throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._2239, id);
                }

                if (LogUtils.isLoggable(logger, JeusMessage_JMS5._6008_LEVEL)) {
                    LogUtils.log(logger, JeusMessage_JMS5._6008_LEVEL, JeusMessage_JMS5._6008, message.getMessageID());
                }
                exportingMessages.add(message);
            } catch (JMSException e) {
                if (LogUtils.isLoggable(logger, JeusMessage_JMS5._6010_LEVEL)) {
                    LogUtils.log(logger, JeusMessage_JMS5._6010_LEVEL, JeusMessage_JMS5._6010, id, e);
                }
            }
        }
        try {
            exporter.exportMessages(exportingMessages);
        } catch (Exception e) {
            if (LogUtils.isLoggable(logger, JeusMessage_JMS5._6010_LEVEL)) {
                LogUtils.log(logger, JeusMessage_JMS5._6010_LEVEL, JeusMessage_JMS5._6010, messages, e);
            }
            throw JMSExceptionFactory.createJMSException(e);
        }
    }

    public void exportAllMessages(JMSMessageExporter exporter) throws JMSException {
        try {
            // Exports a snapshot of msgQueue. Any failure while copying or exporting becomes a
            // JMSException.
            List<ServerMessage> messages = new ArrayList<ServerMessage>(msgQueue.getSize());
            messages.addAll(msgQueue.getQueueAsList());
            exporter.exportMessages(messages);
        } catch (Exception e) {
            if (LogUtils.isLoggable(logger, JeusMessage_JMS5._6010_LEVEL)) {
                LogUtils.log(logger, JeusMessage_JMS5._6010_LEVEL, JeusMessage_JMS5._6010, e);
            }
            throw JMSExceptionFactory.createJMSException(e);
        }
    }

    public ServerMessage getMessage(MessageID messageID) {
        return msgQueue.getMessage(messageID);
    }

}
