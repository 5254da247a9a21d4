/*
 * Manages a point-to-point queue destination on the server, holding undelivered messages in
 * undistributedQueue and messages handed to another cluster broker in transmittedQueue. Messages
 * flow from the distributor into subscriptions; when they fall back (undistribute, recovery,
 * resume) they are drained into distributor.recover and the distributor is run on
 * internalExecutor. Cluster transmission goes through prepareTransmit, then completeTransmit or
 * recoverTransmit, with retrieveMessage serving remote demands and leaving a sync request when
 * nothing is available. Administrative operations (browse, remove, move, export, paging info) all
 * work on the contents of undistributedQueue, several of them under its executing lock.
 */
package jeus.jms.server.manager;

import static jeus.jms.common.util.log.JeusMessage_JMS5.*;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import javax.jms.InvalidSelectorException;
import javax.jms.JMSException;
import javax.management.InstanceAlreadyExistsException;

import jeus.jms.common.destination.JeusQueue;
import jeus.jms.common.message.ClientMessage;
import jeus.jms.common.message.MessageID;
import jeus.jms.common.message.MessageInfo;
import jeus.jms.common.message.MessageView;
import jeus.jms.common.message.selector.MessageCheck;
import jeus.jms.common.util.JMSExceptionFactory;
import jeus.jms.common.util.JMSMessageExporter;
import jeus.jms.common.util.log.JeusMessage_JMS;
import jeus.jms.common.util.log.LogUtils;
import jeus.jms.server.JMSEngine;
import jeus.jms.server.cluster.JMSClusterProperties;
import jeus.jms.server.cluster.config.ClusterTargetInfo;
import jeus.jms.server.cluster.facility.MessageTransmitter;
import jeus.jms.server.cluster.facility.TransmitProtocol;
import jeus.jms.server.cluster.facility.impl.JMSClusterManager;
import jeus.jms.server.cluster.facility.impl.RemoteSyncMessageRequest;
import jeus.jms.server.mbean.JMSQueueDestinationResource;
import jeus.jms.server.mbean.JMSResource;
import jeus.jms.server.mbean.stats.JMSDestinationStatsHolder;
import jeus.jms.server.message.MessageEvent;
import jeus.jms.server.message.MessageEventTask;
import jeus.jms.server.message.ServerMessage;
import jeus.jms.server.message.SubscriptionMessage;
import jeus.jms.server.store.PersistenceStoreManager;
import jeus.jms.server.store.QueueMessageStoreAdaptor;
import jeus.jms.server.util.queuebrowser.QueueBrowserView;

public abstract class QueueManager extends DestinationManager<JeusQueue, QueueMessageStoreAdaptor> implements MessageTransmitter {

    /**
     * Messages not yet handed to any subscription; built as a sorted queue when the destination
     * asks for sorting, using its ascending flag, key and key type.
     */
    protected final UndistributedQueue undistributedQueue;
    /**
     * Messages sent to another broker whose completion or failure is still pending;
     * completeTransmit and the recover methods take them back out.
     */
    protected final ServerMessageQueue transmittedQueue;
    /**
     * Counts recovery subscriptions; hasConsumers reports only on this counter, so increase and
     * decrease calls must stay paired or the count drifts.
     */
    protected final AtomicLong recoverySubscriptionCount = new AtomicLong(0);

    /**
     * Both queues are assigned before initialize() runs, so anything initialize reaches through
     * this class sees them already built.
     */
    public QueueManager(JeusQueue destination) {
        super(destination);
        if(destination.needSort())
            undistributedQueue = new UndistributedQueue(destination.isAscending(), destination.getKey(), destination.getKeyType());
        else
            undistributedQueue = new UndistributedQueue();
        transmittedQueue = new ServerMessageQueue();
        initialize();
    }

    @Override
    protected QueueMessageStoreAdaptor createMessageStoreAdaptor() {
        return PersistenceStoreManager.getInstance().createQueueMessageStoreAdaptor(this);
    }

    @Override
    void removeSubscriber(long id) {
        if (id >= 1L)
            undistributedQueue.cancelSyncRequests(id);
    }

    @Override
    boolean hasConsumers() {
        return recoverySubscriptionCount.get() > 0;
    }

    @Override
    protected boolean isDistributed(ServerMessage message) {
        return !message.getSubscriptionMessages().isEmpty();
    }

    public void increaseRecoverySubscription() {
        recoverySubscriptionCount.incrementAndGet();
    }

    public void decreaseRecoverySubscription() {
        recoverySubscriptionCount.decrementAndGet();
    }

    @Override
    void registerMBean(JMSResource parent) throws JMSException {
        bindDestination();
        try {
            // register MBean
            resource = JMSQueueDestinationResource.createMBean(destination.getLocalName(), parent, this);
            JMSDestinationStatsHolder destStats = resource.getinitialStats();
            stats.init(destStats);
            consumerCount = destStats.getConsumerCount();
            usingBytes = destStats.getUsingBytes();
        } catch (InstanceAlreadyExistsException e) {
            e.printStackTrace();
            shutdown();
            throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._5, this, 11);
        }
    }

    /**
     * Returns null when the recovery subscription manager rejects its selector, so callers must
     * check for null.
     */
    public QueueSubscriptionManager createRecoverySubscriptionManager() {
        try {
            return new QueueSubscriptionManager.QueueRecoverySubscriptionManager(this);
        } catch (InvalidSelectorException e) {
            return null;
        }
    }

    /**
     * The same object as the undistributed queue's executing lock; removeAllMessages and the move
     * methods synchronize on it to keep distribution out while they change the queue.
     */
    public Object getDistributionLock() {
        return undistributedQueue.getExecutingLock();
    }

    /**
     * Drains every queued undistributed message into the distributor and runs it, passing whether
     * the distributor holds work after the drain.
     */
    void asyncRequest() {
        if (LogUtils.isLoggable(logger, _6001_LEVEL))
            LogUtils.log(logger, _6001_LEVEL, _6001, this);
        distributor.recover(undistributedQueue.removeQueuedMessages());
        internalExecutor.execute(distributor, !distributor.isEmpty());
    }

    /**
     * Only a dispatchable subscription triggers the drain; a non-dispatchable one leaves the
     * undistributed queue untouched.
     */
    void activated(SubscriptionManager subscription) {
        if (LogUtils.isLoggable(logger, _6002_LEVEL))
            LogUtils.log(logger, _6002_LEVEL, _6002, new Object[] { this, subscription });
        if (subscription.isDispatchable()) {
            distributor.recover(undistributedQueue.removeQueuedMessages());
            internalExecutor.execute(distributor, !distributor.isEmpty());
        }
    }

    @Override
    public boolean needPersistent(ServerMessage message) {
        return message.isPersistent() || usingBytes.getCurrent() > destination.getHighMark();
    }

    /**
     * Setting recoveryLock blocks retrieveMessage from handing out messages while it stays set.
     */
    public void recoverAsTransmitted(ServerMessage message) {
        transmittedQueue.enqueueMessage(message);
        recoveryLock.compareAndSet(false, true);
    }

    void demandMessages(long timeout) {
        // Demands are scheduled only when consumption is not suspended and the cluster manager
        // exists; otherwise the call does nothing.
        if (!consumptionSuspended && JMSClusterManager.isInitialized()) {
            JMSClusterManager.getInstance().getTransmitProtocol().scheduleDemand(getClusterTargetInfo(), timeout);
        }
    }

    /**
     * Serves a remote broker's demand for messages from this queue.
     */
    public List<ServerMessage> retrieveMessage(String demandingBrokerName, ClusterTargetInfo target, long timeout) {
        // retrieving message
        List<ServerMessage> result = new LinkedList<ServerMessage>();
        // Nothing is taken while recovery is locked or the engine is suspended; the loop makes
        // MESSAGES_PER_REQUEST attempts and skips null results, so the list may be shorter than
        // that count.
        if (!recoveryLock.get() && !JMSEngine.getJMSEngine().isSuspended()) {
            for (int i = 0; i < JMSClusterProperties.MESSAGES_PER_REQUEST; i++) {
                ServerMessage message = undistributedQueue.retrieveMessage();
                if (message != null) {
                    result.add(message);
                }
            }
        }
        // With nothing to hand over, a sync request is parked on the undistributed queue for the
        // demanding broker and target, carrying the timeout, and an empty list is returned.
        if (result.size() == 0) {
            undistributedQueue.addSyncRequest(new RemoteSyncMessageRequest<ServerMessage>(demandingBrokerName, target, timeout));
        }
        return result;
    }

    public void prepareTransmit(List<ServerMessage> messages) {
        // Locking transmittedQueue keeps each batch's marking, persisting and enqueuing together
        // relative to other threads that lock it.
        synchronized (transmittedQueue) {
            List<MessageStatus> statuses = new LinkedList<MessageStatus>();
            for (ServerMessage message : messages) {
                // Each message is marked as cluster-transmitted first, so the statuses collected
                // afterwards reflect that mark.
                message.setClusterTransmitted();
                statuses.add(message.getStatus());
            }

            if (transmitEventListener != null)
                transmitEventListener.onBeforeTransmit(messages);

            // Statuses are persisted before the messages themselves, and both are written before
            // the after-transmit listener runs.
            statusStoreAdaptor.transmit(statuses.toArray(new MessageStatus[messages.size()]));
            storeAdaptor.transmit(messages.toArray(new ServerMessage[messages.size()]));

            if (transmitEventListener != null)
                transmitEventListener.onAfterTransmit(messages);

            // Enqueued last so completeTransmit, recoverTransmit or recoverAllTransmit can find
            // the batch.
            transmittedQueue.enqueueMessages(messages.toArray(new ServerMessage[messages.size()]));
        }
    }

    public void handleTransmit(List<ServerMessage> messages) throws JMSException {
        super.handleTransmit(messages);
        // Once the transmitted messages are handled, any demand scheduled for this destination is
        // cancelled.
        JMSClusterManager.getInstance().getTransmitProtocol().cancelDemand(this);
    }

    /**
     * Registers this manager with the transmit protocol as having pending transmitted or received
     * messages, only for queues that are non-empty; without a cluster manager it returns at once.
     */
    public void triggerRecovery() {
        if (!JMSClusterManager.isInitialized())
            return;
        TransmitProtocol protocol = JMSClusterManager.getInstance().getTransmitProtocol();
        if (transmittedQueue.getSize() > 0)
            protocol.registerPendingTransmitted(this);
        if (receivedQueue.getSize() > 0)
            protocol.registerPendingReceived(this);
    }

    /**
     * Takes the named messages out of transmittedQueue, reverts their persisted statuses in one
     * batch, then hands each back to recover.
     */
    public void recoverTransmit(List<MessageID> messages) {
        List<MessageStatus> statuses = new LinkedList<MessageStatus>();
        List<ServerMessage> serverMessages = new LinkedList<ServerMessage>();

        for (MessageID messageID : messages)
            serverMessages.add(transmittedQueue.removeMessage(messageID));

        for (ServerMessage message : serverMessages)
            statuses.add(message.getStatus());

        statusStoreAdaptor.recover(statuses.toArray(new MessageStatus[messages.size()]));

        for (ServerMessage message : serverMessages) {
            recover(message);
        }
    }

    /**
     * Same as recoverTransmit but for everything in transmittedQueue, with statuses reverted
     * before any message is recovered.
     */
    public void recoverAllTransmit() {
        List<MessageStatus> statuses = new LinkedList<MessageStatus>();
        List<ServerMessage> messages = transmittedQueue.getQueueAsList();
        for (ServerMessage message : messages) {
            statuses.add(message.getStatus());
        }
        statusStoreAdaptor.recover(statuses.toArray(new MessageStatus[messages.size()]));
        for (ServerMessage message : messages)
            recover(message);
    }

    /**
     * Settles a transmission: matching messages leave transmittedQueue, then on success their
     * statuses are completed, each gets a COMPLETED event and the delivered count drops by one; on
     * failure statuses are recovered and each message goes back through recover.
     */
    public void completeTransmit(List<MessageID> messageIDs, boolean success) {
        List<ServerMessage> messages = new LinkedList<ServerMessage>();
        List<MessageStatus> statuses = new LinkedList<MessageStatus>();

        // Collects completed messages.
        for (ServerMessage message : transmittedQueue.getQueueAsList()) {
            // Matching is by MessageID against the caller's list; IDs not present in
            // transmittedQueue are ignored.
            if (messageIDs.contains(message.getMessageID())) {
                messages.add(message);
                statuses.add(message.getStatus());
                transmittedQueue.removeMessage(message.getMessageID());
            }
        }

        // The transmit listener hears only about successful completions, before and after the
        // store update.
        if ((transmitEventListener != null) && success)
            transmitEventListener.onBeforeComplete(messages);

        // An empty match skips the store call entirely.
        if (statuses.size() > 0) {
            MessageStatus[] statusArray = statuses.toArray(new MessageStatus[statuses.size()]);
            if (success)
                statusStoreAdaptor.completed(statusArray);
            else
                statusStoreAdaptor.recover(statusArray);
        }

        for (ServerMessage message : messages) {
            if (success) {
                message.onMessageEvent(MessageEvent.COMPLETED);
                stats.getDeliveredMessageCount().decrease();
            } else {
                recover(message);
            }
        }

        if ((transmitEventListener != null) && success)
            transmitEventListener.onAfterComplete(messages);
    }

    public List<ServerMessage> getPendingTransmitted() {
        return transmittedQueue.getQueueAsList();
    }

    /**
     * After the base handling, the message goes back into the undistributed queue with the ENQUEUE
     * reason so it can be dispatched again.
     */
    void onUndistribute(ServerMessage message) {
        if (LogUtils.isLoggable(logger, _6003_LEVEL)) {
            LogUtils.log(logger, _6003_LEVEL, _6003, new Object[] { this, message.getMessageID() });
        }
        super.onUndistribute(message);
        undistributedQueue.dispatchMessage(message, DispatchMessageQueue.EnqueueReason.ENQUEUE);
    }

    void onLocalUndistribute(ServerMessage message) {
        if (LogUtils.isLoggable(logger, _6004_LEVEL))
            LogUtils.log(logger, _6004_LEVEL, _6004, new Object[] { this, message.getMessageID() });
        super.onLocalUndistribute(message);
        undistributedQueue.dispatchMessage(message, DispatchMessageQueue.EnqueueReason.ENQUEUE);
    }

    /**
     * The undistributed queue is tried first; only when it yields nothing is the global order
     * container asked.
     */
    ServerMessage handleSyncRequest(QueueSyncMessageRequest request) {
        ServerMessage message = undistributedQueue.handleSyncRequest(request);
        return message != null ? message : globalOrderContainer.handleSyncRequest(request);
    }

    /**
     * Finds one message through a browser view built from the selector; a message that is not
     * found is logged and reported as a JMSException rather than as null.
     */
    public ClientMessage browseMessage(String selector, String messageID) throws JMSException {
        checkClosed();
        QueueBrowserView queueBrowserView = QueueBrowserView.getQueueBrowserView(selector, this);
        if(LogUtils.isLoggable(logger, _6014_LEVEL)) {
            LogUtils.log(logger, _6014_LEVEL, _6014, messageID);
        }
        ClientMessage message = queueBrowserView.getMessage(messageID);
        if(message != null) {
            return message;
        }
        JMSException ex = JMSExceptionFactory.createJMSException(JeusMessage_JMS._5001, messageID, this);
        if(LogUtils.isLoggable(logger, _6015_LEVEL)) {
            LogUtils.log(logger, _6015_LEVEL, _6015, ex);
        }
        throw ex;
    }

    /**
     * Returns the browse list from a browser view built from the selector, starting from the given
     * message ID as getBrowsedList interprets it.
     */
    public List<String> browseQueue(String selector, String messageID) throws JMSException {
        checkClosed();
        QueueBrowserView queueBrowserView = QueueBrowserView.getQueueBrowserView(selector, this);
        if (LogUtils.isLoggable(logger, _6005_LEVEL))
            LogUtils.log(logger, _6005_LEVEL, _6005, new Object[] { this, undistributedQueue.getSize(), messageID, selector });
        return queueBrowserView.getBrowsedList(messageID);
    }

    void onExpire(ServerMessage message) {
        // The message is removed from the undistributed queue before the base expiry handling
        // runs.
        undistributedQueue.removeMessage(message.getMessageID());
        super.onExpire(message);
    }

    /**
     * Hands a single message back to the distributor and runs it.
     */
    void recoverMessage(ServerMessage message) {
        if (LogUtils.isLoggable(logger, _6006_LEVEL)) {
            LogUtils.log(logger, _6006_LEVEL, _6006, new Object[] { this, message.getMessageID() });
        }
        distributor.recover(message);
        internalExecutor.execute(distributor);
    }

    /**
     * Detaches each subscription message, hands a shallow copy of it to the distributor in the
     * map's value order, and runs the distributor.
     */
    void recoverMessages(Map<MessageID, SubscriptionMessage> undispatchedMap) {
        if (LogUtils.isLoggable(logger, _6007_LEVEL)) {
            LogUtils.log(logger, _6007_LEVEL, _6007, new Object[] { this, undispatchedMap.keySet() });
        }
        List<ServerMessage> undispatched = new java.util.ArrayList<ServerMessage>();
        for (SubscriptionMessage subscriptionMessage : undispatchedMap.values()) {
            subscriptionMessage.removeSubscriptionMessage();
            undispatched.add(subscriptionMessage.getShallowCopy());
        }
        distributor.recover(undispatched);
        internalExecutor.execute(distributor);
    }

    /**
     * Like the map variant, but the copies are sorted by ascending getId before redistribution, so
     * ids 7, 3, 5 are recovered as 3, 5, 7; the JMS IDs are kept only for logging.
     */
    public void recoverMessages(Set<SubscriptionMessage> undispatchedCollection) {
        List<ServerMessage> undispatched = new ArrayList<ServerMessage>();
        List<String> undispatchedMsgID = new ArrayList<String>();
        for (SubscriptionMessage subscriptionMessage : undispatchedCollection) {
            subscriptionMessage.removeSubscriptionMessage();

            undispatched.add(subscriptionMessage.getShallowCopy());
            undispatchedMsgID.add(subscriptionMessage.getJMSMessageID());
        }

        Collections.sort(undispatched, new Comparator<ServerMessage>() {
            public int compare(ServerMessage o1, ServerMessage o2) {
                return o1.getId() < o2.getId() ? -1 : (o1.getId() == o2.getId() ? 0 : 1);
            }
        });

        if (LogUtils.isLoggable(logger, _6007_LEVEL)) {
            LogUtils.log(logger, _6007_LEVEL, _6007, new Object[] { this, undispatchedMsgID });
        }

        distributor.recover(undispatched);
        internalExecutor.execute(distributor);
    }

    @Override
    public boolean isQueue() {
        return true;
    }

    @Override
    public int getRemainingMessages() {
        return undistributedQueue.getSize();
    }

    /**
     * Parses the ID and removes the message from the undistributed queue, firing REMOVED; an ID
     * not found there raises a JMSException.
     */
    public void removeMessage(String id) throws JMSException {
        MessageID messageID = MessageID.parseMessageID(id);
        ServerMessage message = undistributedQueue.removeMessage(messageID);
        if (message != null) {
            message.onMessageEvent(MessageEvent.REMOVED);
        } else {
            throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._2239, id);
        }
    }

    /**
     * Returns how many IDs were removed; failing IDs are logged and skipped, so three IDs with one
     * unknown return 2.
     */
    public int removeMessages(List<String> messageID) throws JMSException {
        if(JMSEngine.getJMSEngine().isSuspended()) {
            throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._10001);
        }
        int count = 0;
        for (String id : messageID) {
            try {
                removeMessage(id);
                count++;
            } catch (JMSException e) {
                if (LogUtils.isLoggable(logger, _6013_LEVEL))
                    LogUtils.log(logger, _6013_LEVEL, _6013, id, e);
            }
        }
        return count;
    }

    /**
     * Refused while the engine is suspended; checkConsumers and checkTransactionInProgress run
     * before anything changes.
     */
    public int removeAllMessages() throws JMSException {
        if(JMSEngine.getJMSEngine().isSuspended()) {
            throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._10001);
        }
    	checkConsumers();
    	checkTransactionInProgress();
        // The destination store's least valid ID is raised before the queue is drained.
        PersistenceStoreManager.getInstance().getDestinationStore().increaseLeastValidID(destination);
        // Under the distribution lock the whole undistributed queue is drained; REMOVED events run
        // asynchronously on endpointExecutor, so the returned count may precede their completion.
        synchronized (getDistributionLock()) {
            List<ServerMessage> list = undistributedQueue.removeQueuedMessages();
            for(ServerMessage message : list) {
                endpointExecutor.execute(new MessageEventTask(message, MessageEvent.REMOVED));
            }
            return list.size();
        }
    }

    /**
     * After the base cleanup, drops undistributed messages whose store belongs to the given remote
     * broker, logging each one.
     */
    void cleanUndistributedMessages(String remoteBroker) {
        super.cleanUndistributedMessages(remoteBroker);

        List<ServerMessage> messages = undistributedQueue.getQueueAsList();
        for (ServerMessage message : messages) {
            // Messages whose current status value is 64 are left in place regardless of their
            // store.
            if (message.getStatus().getCurrent() == 64) {
                continue;
            }
            // drop messages whose store belongs to the remote broker
            if (message.getStore().getBrokerName().equals(remoteBroker)) {
                undistributedQueue.removeMessage(message.getMessageID());
                logger.severe("[cleanUndistributedMessages] cleaned " + message);
            }
        }
    }

    /**
     * Suspending twice throws; otherwise the base suspension runs, then the undistributed queue is
     * marked suspended, all under consumptionSuspendLock.
     */
    public void suspendConsumption() throws JMSException {
        synchronized (consumptionSuspendLock) {
            if (consumptionSuspended) {
                throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._10004, this);
            } else {
                super.suspendConsumption();
                undistributedQueue.setSuspend(true);
            }
        }
    }

    /**
     * Resuming requires a prior suspension and a running engine; the queue is unsuspended and its
     * messages drained to the distributor before the base resume runs.
     */
    public void resumeConsumption() throws JMSException {
        synchronized (consumptionSuspendLock) {
            if (!consumptionSuspended) {
                throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._10005, this);
            }
            if(JMSEngine.getJMSEngine().isSuspended()) {
                throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._10006, this);
            }
            undistributedQueue.setSuspend(false);
            distributor.recover(undistributedQueue.removeQueuedMessages());
            internalExecutor.execute(distributor, !distributor.isEmpty());
            super.resumeConsumption();
        }
    }

    public List<MessageInfo> getMessageInfo(String selector) throws JMSException {
        return getMessageInfoInQueue(undistributedQueue.getQueueAsList(), selector);
    }

    /**
     * Pages over the selected messages: with six matches, offset 2 and size 3 returns entries 2 to
     * 4; a negative size returns everything from offset; an offset past the end returns an empty
     * list.
     */
    public List<MessageInfo> getMessageInfo(String selector, int offset, int size) throws JMSException {
        List<MessageInfo> selectedMessages = getMessageInfoInQueue(undistributedQueue.getQueueAsList(), selector);
        List<MessageInfo> pagedMessages = new ArrayList<MessageInfo>();
        // The offset check comes after selection, so an invalid selector is reported before a
        // negative offset.
        if (offset < 0) {
            throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._3128);
        }
        if (selectedMessages.size() < offset) {
            return pagedMessages;
        } else {
            Iterator<MessageInfo> iter = selectedMessages.listIterator(offset);
            while ((size < 0 || pagedMessages.size() < size) && iter.hasNext()) {
                pagedMessages.add(iter.next());
            }
        }
        return pagedMessages;
    }

    /**
     * Counts undistributed messages matching the selector.
     */
    public int getRemainingMessages(String selector) throws JMSException {
        MessageCheck check = new MessageCheck(selector);
        int count = 0;
        for (ServerMessage msg : undistributedQueue.getQueueAsList()) {
            if (check.isSelected(msg)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Builds a MessageInfo for each message in order that passes the selector check.
     */
    private List<MessageInfo> getMessageInfoInQueue(List<ServerMessage> messages, String selector) throws JMSException {
        MessageCheck check = new MessageCheck(selector);
        List<MessageInfo> result = new ArrayList<MessageInfo>();
        for (ServerMessage message : messages) {
            if (check.isSelected(message)) {
                result.add(MessageInfo.createMessageInfo(message.getMessageType(), message));
            }
        }
        return result;
    }

    /**
     * Returns null when the message is not in the undistributed queue; header-building
     * IOExceptions are logged and rethrown as JMSException.
     */
    public MessageView getMessageView(String id) throws JMSException {
        MessageID messageID = MessageID.parseMessageID(id);
        ServerMessage message = undistributedQueue.getMessage(messageID);
        if (message == null) {
            return null;
        }
        try {
            return MessageView.createMessageHeaderInfo(message.getMessageType(), message);
        } catch (IOException e) {
            if (LogUtils.isLoggable(logger, _6012_LEVEL))
                LogUtils.log(logger, _6012_LEVEL, _6012, e);
            throw JMSExceptionFactory.createJMSException(e);
        }
    }

    /**
     * Checks engine state and target name, then moves one message while holding the undistributed
     * queue's executing lock; an unknown ID throws.
     */
    public void moveMessage(String id, String targetDestName) throws JMSException {
        if(JMSEngine.getJMSEngine().isSuspended()) {
            throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._10001);
        }
        // fails if the target is this destination
        checkDestination(targetDestName);
        synchronized (undistributedQueue.getExecutingLock()) {
            MessageID messageID = MessageID.parseMessageID(id);
            ServerMessage message = undistributedQueue.getMessage(messageID);
            if (message == null) {
                throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._2239, id);
            }
    
            DestinationManager target = DestinationUtil.getDestinationManager(targetDestName);
            if (LogUtils.isLoggable(logger, _6009_LEVEL))
                LogUtils.log(logger, _6009_LEVEL, _6009, new Object[] { id, this, target });
    
            moveMessageInternal(messageID, target);
        }
    }

    /**
     * Returns the IDs that could not be moved, either because they are not in this queue or
     * because the move threw; the others are moved under the executing lock.
     */
    public Collection<String> moveMessages(Collection<String> id, String targetDestName) throws JMSException {
        if(JMSEngine.getJMSEngine().isSuspended()) {
            throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._10001);
        }
        // fails if the target is this destination
        checkDestination(targetDestName);
        // return collection is failed message ID.
        List<String> failedMessages = new ArrayList<String>();
        synchronized (undistributedQueue.getExecutingLock()) {
            for (String msgID : id) {
                MessageID messageID = MessageID.parseMessageID(msgID);
                ServerMessage message = undistributedQueue.getMessage(messageID);
                if (message == null) {
                    failedMessages.add(msgID);
                    continue;
                }
                DestinationManager target = DestinationUtil.getDestinationManager(targetDestName);
                if ( LogUtils.isLoggable(logger, _6009_LEVEL))
                    LogUtils.log(logger, _6009_LEVEL, _6009, new Object[] { msgID, this, target });
    
                try {
                    moveMessageInternal(messageID, target);
                } catch (JMSException e) {
                    failedMessages.add(msgID);
                }
            }
        }
        return failedMessages;
    }

    /**
     * Moves every undistributed message to the target under the executing lock and returns the JMS
     * IDs whose move threw.
     */
    public Collection<String> moveAllMessages(String targetDestName) throws JMSException {
        if(JMSEngine.getJMSEngine().isSuspended()) {
            throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._10001);
        }
        // fails if the target is this destination
        checkDestination(targetDestName);
        // return collection is failed message ID.
        List<String> failedMessages = new ArrayList<String>();
        synchronized (undistributedQueue.getExecutingLock()) {
            DestinationManager target = DestinationUtil.getDestinationManager(targetDestName);
            for (ServerMessage message : undistributedQueue.getQueueAsList()) {
                String messageID = message.getJMSMessageID();
                if (LogUtils.isLoggable(logger, _6009_LEVEL))
                    LogUtils.log(logger, _6009_LEVEL, _6009, new Object[] { messageID, this, target });
    
                try {
                    moveMessageInternal(message.getMessageID(), target);
                } catch (JMSException e) {
                    // the message was not moved and remains in this queue
                    failedMessages.add(messageID);
                }
            }
        }
        return failedMessages;
    }

    /**
     * Copies the message into a new ServerMessage sharing its meta header, resets it and adapts it
     * to the target, and produces it there.
     */
    private void moveMessageInternal(MessageID messageID, DestinationManager target) throws JMSException {
        try {
            ServerMessage message = undistributedQueue.getMessage(messageID);
            // Only logs when the target already holds a message with the same ID and its
            // consumption is not suspended; the move still goes ahead.
            if (target.getMessage(messageID) != null && !target.isConsumptionSuspended() && LogUtils.isLoggable(logger, _6147_LEVEL))
                LogUtils.log(logger, _6147_LEVEL, _6147, target.getDestinationName());
            
            ServerMessage newMessage = new ServerMessage(message.getMetaHeader());
            
            message.shallowCopy(newMessage);
            newMessage.reset();
            
            newMessage.updateMessageContentsForMove(target);
            
            // The copy is produced to the target before the original leaves this queue, so a
            // produce failure leaves the original in place; the failure is logged and rethrown.
            target.produce(newMessage, true);
            undistributedQueue.removeMessage(messageID);
            message.onMessageEvent(MessageEvent.REMOVED);
            stats.moved(message);
        } catch (JMSException e) {
            if(LogUtils.isLoggable(logger, _6011_LEVEL)){
                LogUtils.log(logger, _6011_LEVEL, _6011, messageID, e);
            }
            throw e;
        }
    }
    
    /**
     * Hands found messages to the transmit protocol for the named server and target; found IDs are
     * removed from the caller's collection and added back on failure, so afterwards it holds only
     * the IDs not transmitted.
     */
    public void moveMessageWithTransmit(String serverName, Collection<String> messageID, String targetDestName) throws JMSException {
    	if(JMSEngine.getJMSEngine().isSuspended()) {
            throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._10001);
        }
    	checkDestination(targetDestName);
        ClusterTargetInfo clusterTarget = DestinationUtil.getDestinationManager(targetDestName).getClusterTargetInfo();
        List<ServerMessage> messages = new ArrayList<ServerMessage>();
        Iterator<String> iter = messageID.iterator();
        while (iter.hasNext()) {
            String id = iter.next();
            ServerMessage message = undistributedQueue.getMessage(MessageID.parseMessageID(id));
            if (message != null) {
                messages.add(message);
                iter.remove();
            }
        }
        // On success the transmitted messages leave the undistributed queue; on failure they stay.
        if (JMSClusterManager.getInstance().getTransmitProtocol().startTransmit(serverName, clusterTarget, messages)) {
            for (ServerMessage message : messages) {
                undistributedQueue.removeMessage(message.getMessageID());
            }
        } else {
            for (ServerMessage message : messages) {
                messageID.add(message.getJMSMessageID());
            }
        }
    }

    /**
     * Rejects a target whose name equals this destination's local name; other names are not
     * checked here.
     */
    private void checkDestination(String targetDestName) throws JMSException {
        if (targetDestName.equals(destination.getLocalName())) {
            throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._4800);
        }
    }

    /**
     * IDs not in the queue are logged and skipped rather than failing the call; only an exporter
     * failure raises a JMSException.
     */
    public void exportMessages(List<String> messages, JMSMessageExporter exporter) throws JMSException {
        List<ServerMessage> exportingMessages = new ArrayList<ServerMessage>();
        for (String id : messages) {
            MessageID messageID = MessageID.parseMessageID(id);
            ServerMessage message = undistributedQueue.getMessage(messageID);
            try {
                if (message == null)
                    throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._2239, id);
    
                if (LogUtils.isLoggable(logger, _6008_LEVEL))
                    LogUtils.log(logger, _6008_LEVEL, _6008, message);
    
                exportingMessages.add(message);
            } catch (JMSException e) {
                if (LogUtils.isLoggable(logger, _6010_LEVEL))
                    LogUtils.log(logger, _6010_LEVEL, _6010, id, e);
            }
        }
    
        try {
            exporter.exportMessages(exportingMessages);
        } catch (Exception e) {
            if (LogUtils.isLoggable(logger, _6010_LEVEL))
                LogUtils.log(logger, _6010_LEVEL, _6010, messages, e);
            throw JMSExceptionFactory.createJMSException(e);
        }
    }

    /**
     * Exports the whole undistributed queue, wrapping any exporter failure in a JMSException.
     */
    public void exportAllMessages(JMSMessageExporter exporter) throws JMSException {
        try {
            exporter.exportMessages(undistributedQueue.getQueueAsList());
        } catch (Exception e) {
            if (LogUtils.isLoggable(logger, _6010_LEVEL))
                LogUtils.log(logger, _6010_LEVEL, _6010, e);
            throw JMSExceptionFactory.createJMSException(e);
        }
    }

    /**
     * Looks only in the undistributed queue, so messages held by subscriptions or pending
     * transmission are not found.
     */
    public ServerMessage getMessage(MessageID messageID) {
        return undistributedQueue.getMessage(messageID);
    }

    public List<ServerMessage> getRemainingMessageList() {
        return undistributedQueue.getQueueAsList();
    }
}
