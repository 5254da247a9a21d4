/*
 * Manages one JMS destination's messages from arrival to removal; subclasses supply the store
 * adaptor, the persistence rule and the actual distribute step. A local send goes through prepare
 * (checks, stamping, optional store write) and then commit, whose postCommit turns the message
 * into an ARRIVED, SCHEDULING, DISTRIBUTED or POISONED event. Those events come back through
 * onMessageEvent, and onArrive queues the message on the serial Distributor. Messages sent by
 * other cluster members go through received and wait in receivedQueue until transmitConfirm or
 * cancelTransmit. Per-broker counters and latches let a remote store be released only once none of
 * its messages are still distributed here.
 */
package jeus.jms.server.manager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import javax.jms.JMSException;
import javax.management.ObjectName;

import jeus.jms.common.JeusJMSProperties;
import jeus.jms.common.destination.JeusDestination;
import jeus.jms.common.message.ClientMessage;
import jeus.jms.common.message.MessageID;
import jeus.jms.common.util.JMSExceptionFactory;
import jeus.jms.common.util.JMSMessageImporter;
import jeus.jms.common.util.SerialExecutor;
import jeus.jms.common.util.log.JeusMessage_JMS;
import jeus.jms.common.util.log.JeusMessage_JMS5;
import jeus.jms.common.util.log.LogUtils;
import jeus.jms.extension.grouping.MessageGroupContainerImpl;
import jeus.jms.extension.ordering.GlobalOrderContainerImpl;
import jeus.jms.extension.ordering.GlobalOrderStatus;
import jeus.jms.server.AbstractConsumer;
import jeus.jms.server.JMSEngine;
import jeus.jms.server.cluster.config.ClusterTargetInfo;
import jeus.jms.server.cluster.config.DestinationInfo;
import jeus.jms.server.cluster.facility.MessageReceiver;
import jeus.jms.server.cluster.facility.impl.DestinationTransmitBroker;
import jeus.jms.server.cluster.listener.TransmitEventListener;
import jeus.jms.server.mbean.JMSDestinationResource;
import jeus.jms.server.mbean.JMSResource;
import jeus.jms.server.mbean.stats.JMSDestinationStatsHolder;
import jeus.jms.server.mbean.stats.JMSEndpointStatsHolder;
import jeus.jms.server.message.DestinationStatsProvider;
import jeus.jms.server.message.MessageEvent;
import jeus.jms.server.message.ServerMessage;
import jeus.jms.server.message.ServerMessageEventListener;
import jeus.jms.server.message.SubscriptionEvent;
import jeus.jms.server.message.SubscriptionMessage;
import jeus.jms.server.store.MessageStatusStoreAdaptor;
import jeus.jms.server.store.MessageStore;
import jeus.jms.server.store.MessageStoreAdaptor;
import jeus.jms.server.store.PersistenceStoreManager;
import jeus.jms.common.util.EventEmitter;
import jeus.jms.server.util.ServerMessageSerialExecutable;
import jeus.jms.server.xa.XAParticipant;
import jeus.jms.server.xa.XAProduction;
import jeus.management.j2ee.statistics.BoundedRangeStatisticHolder;
import jeus.util.grace.GracefulShutdown;
import jeus.util.logging.JeusLogger;

/**
 * T is the destination this manager owns and S the store adaptor type returned by
 * createMessageStoreAdaptor. The distribution lock is supplied by the subclass and guards the
 * per-broker maps as well as expiry handling.
 */
public abstract class DestinationManager<T extends JeusDestination, S extends MessageStoreAdaptor> implements TransactionalDestination, MessageReceiver {
    protected static final JeusLogger logger = LogUtils.getLogger(DestinationManager.class);

    /**
     * Created false by initialize and set true by preShutdown; checkClosed and startDistribution
     * read it, so it is null until initialize runs.
     */
    protected AtomicBoolean closed;

    protected  AtomicBoolean shutdowned;

    /**
     * XA participants currently enlisted on this destination, created on the first enlist and
     * guarded by participatingLock; a non-empty set makes checkTransactionInProgress throw.
     */
    private Set<XAParticipant> participating;

    private final Object participatingLock = new Object();

    protected final T destination;

    protected DestinationManager<T, S>.Distributor distributor;

    protected SerialExecutor internalExecutor;

    protected SerialExecutor endpointExecutor;

    protected DestinationStatsProvider stats;

    protected BoundedRangeStatisticHolder consumerCount;

    /**
     * Current bytes held by this destination, compared against the destination's limit and high
     * mark; it is read and changed on every produce and receive, so it must be assigned before any
     * message is handled.
     */
    protected BoundedRangeStatisticHolder usingBytes;

    protected JMSDestinationResource resource;

    protected DestinationTransmitBroker transmitBroker;

    protected final S storeAdaptor;

    protected final MessageStatusStoreAdaptor statusStoreAdaptor;

    /**
     * Count, per remote broker name, of distributed messages whose store is not local; guarded by
     * the distribution lock and incremented by increaseDistributed, decremented by
     * decreaseDistributed.
     */
    private final Map<String, AtomicInteger> failedOverAndDistributedMessages;

    /**
     * Remote broker name to the latch that must be counted down once that broker's count in
     * failedOverAndDistributedMessages drops to zero.
     */
    private final Map<String, CountDownLatch> storesToBeReleased;

    /**
     * Messages persisted by received but not yet confirmed or cancelled by the sending side, plus
     * messages restored through recoverAsReceived.
     */
    protected final ServerMessageQueue receivedQueue;

    /**
     * Set true by recoverAsReceived and back to false by completeRecovery; compareAndSet makes
     * repeated calls harmless.
     */
    protected final AtomicBoolean recoveryLock;

    private final MessageGroupContainer messageGroupContainer;

    /**
     * Shared by every manager; stays null when no listener class is configured or when creating it
     * fails, and then the transmit hooks in received and transmitConfirm are skipped.
     */
    protected static TransmitEventListener transmitEventListener;

    static {
        // Runs once at class load; the configured class needs a public no-argument constructor and
        // must implement TransmitEventListener.
        String listenerName = JeusJMSProperties.TRANSMIT_EVENT_LISTENER;
        if (listenerName != null) {
            try {
                transmitEventListener = (TransmitEventListener)Class.forName(listenerName).newInstance();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    protected GlobalOrderContainer globalOrderContainer;

    /**
     * Guarded by consumptionSuspendLock when changed; isConsumptionSuspended reads it without that
     * lock.
     */
    protected boolean consumptionSuspended;

    /**
     * Guarded by productionSuspendLock when changed; checkProductionSuspended polls it while
     * holding checkSuspendLock instead.
     */
    protected boolean productionSuspended;

    /**
     * Monitor that producers wait on in checkProductionSuspended and that resumeProduction
     * notifies.
     */
    private final Object checkSuspendLock = new Object();

    protected final Object consumptionSuspendLock = new Object();

    protected final Object productionSuspendLock = new Object();

    /**
     * createMessageStoreAdaptor is called here, before any subclass field initializers run, so an
     * override must not depend on the subclass's own instance fields.
     */
    DestinationManager(T destination) {
        this.destination = destination;
        this.storeAdaptor = this.createMessageStoreAdaptor();
        this.statusStoreAdaptor = PersistenceStoreManager.getInstance().createMessageStatusStoreAdaptor();
        this.failedOverAndDistributedMessages = new HashMap<String, AtomicInteger>();
        this.storesToBeReleased = new HashMap<String, CountDownLatch>();
        this.receivedQueue = new ServerMessageQueue();
        this.recoveryLock = new AtomicBoolean(false);
        this.messageGroupContainer = new MessageGroupContainerImpl(this);
        this.globalOrderContainer = new GlobalOrderContainerImpl(this);
    }

    /**
     * Must run after construction and before any produce, receive or distribution call, because it
     * creates the distributor, the executors, the statistics and the closed flag these use.
     */
    void initialize() {
        this.distributor = new Distributor();
        this.internalExecutor = ThreadExecuteManager.getInternalSerialExecutor();
        this.endpointExecutor = ThreadExecuteManager.getThreadPoolExecutor();
        this.stats = new DestinationStatsProvider();
        this.closed = new AtomicBoolean(false);
        this.shutdowned = new AtomicBoolean(false);
    }

    public abstract Object getDistributionLock();

    protected abstract S createMessageStoreAdaptor();

    /**
     * Ids come from the store adaptor, so received messages and dead-letter copies get ids unique
     * within this store.
     */
    public final long createUniqueID() {
        return this.storeAdaptor.createUniqueID();
    }

    void activated(SubscriptionManager subscription) {
        // do nothing in here
    }

    public GlobalOrderContainer getGlobalOrderContainer() {
        return this.globalOrderContainer;
    }

    public MessageGroupContainer getMessageGroupContainer() {
        return this.messageGroupContainer;
    }

    /**
     * A JMSException from produce is logged, not thrown. The arrival event is fired by produce
     * itself, only for a message that was committed.
     */
    public void enqueue(ServerMessage message) {
        // produce here means produce(message, true), so a deferred event is emitted before this
        // returns.
        try {
            this.produce(message);
        } catch (JMSException ex) {
            if (LogUtils.isLoggable(logger, JeusMessage_JMS5._6131_LEVEL)) {
                LogUtils.log(logger, JeusMessage_JMS5._6131_LEVEL, JeusMessage_JMS5._6131, message, this, ex.getMessage());
            }
        }
    }

    /**
     * Submits the distributor with no message so it works through what it already holds; once
     * closed this does nothing.
     */
    public void startDistribution() {
        if (!closed.get()) {
            internalExecutor.execute(distributor);
        }
    }

    /**
     * With eager set, a deferred event is fired here and null is returned; otherwise the caller
     * gets the emitter and must call emit itself, or the message never reaches onArrive. The
     * emitter is non-null only for a message that is not distributed, not on the message-group
     * path, and neither transacted nor persistent.
     */
    public EventEmitter produce(ServerMessage message, boolean eager) throws JMSException {
        if (LogUtils.isLoggable(logger, JeusMessage_JMS5._6132_LEVEL)) {
            if (DestinationManager.logger.isLoggable(Level.FINEST)) {
                LogUtils.log(logger, JeusMessage_JMS5._6132_LEVEL, JeusMessage_JMS5._6132, message.dumpString(), this);
            } else {
                LogUtils.log(logger, JeusMessage_JMS5._6132_LEVEL, JeusMessage_JMS5._6132, message, this);
            }
        }
        this.prepare(message);
        EventEmitter emitter = this.commit(message);
        if (emitter != null && eager) {
            emitter.emit();
            return null;
        }
        return emitter;
    }

    /**
     * Batch path used by importMessage. Capacity is checked once for the whole batch, e.g.
     * messages of 100, 200 and 300 bytes check 600 bytes, then each prepare checks its own size
     * against usage that has grown with every earlier commit. A failing message is logged and
     * skipped, and the return value counts only the ones that succeeded.
     */
    private int produce(List<ServerMessage> messages) throws JMSException {
        this.checkClosed();
        int totalMessageSize = 0;
        for (ServerMessage message : messages) {
            totalMessageSize += message.getLength();
        }
        this.checkCapacity(totalMessageSize);
        int count = 0;
        for (ServerMessage message : messages) {
            if (LogUtils.isLoggable(logger, JeusMessage_JMS5._6132_LEVEL)) {
                if (LogUtils.isLoggable(logger, Level.FINEST)) {
                    LogUtils.log(logger, JeusMessage_JMS5._6132_LEVEL, JeusMessage_JMS5._6132, message.dumpString(), this);
                } else {
                    LogUtils.log(logger, JeusMessage_JMS5._6132_LEVEL, JeusMessage_JMS5._6132, message, this);
                }
            }
            try {
                this.prepare(message);
                EventEmitter emitter = this.commit(message);
                if (emitter != null) {
                    emitter.emit();
                }
                ++count;
                // An overwriting message replaces an earlier one, so once the new one is committed
                // the old one's stored copy is removed and the link is dropped.
                if (message.isOverwriting()) {
                    ServerMessage prevMessage = message.getOverwritingMessage();
                    this.storeAdaptor.removed(prevMessage, false);
                    message.clearOverwritingMessage();
                }
            } catch (JMSException e) {
                if (LogUtils.isLoggable(logger, JeusMessage_JMS5._6148_LEVEL)) {
                    LogUtils.log(logger, JeusMessage_JMS5._6148_LEVEL, JeusMessage_JMS5._6148, message.getJMSMessageID(), e);
                }
            }
        }
        return count;
    }

    public void produce(ServerMessage message) throws JMSException {
        this.produce(message, true);
    }

    @Override
    public final XAProduction createXAProduction(ServerMessage message) {
        return new XAProduction(message, this);
    }

    @Override
    public boolean prepare(ServerMessage message) throws JMSException {
        return this.prepare(true, message);
    }

    @Override
    public boolean prepare(boolean sync, ServerMessage message) throws JMSException {
        if (LogUtils.isLoggable(logger, JeusMessage_JMS5._6133_LEVEL)) {
            LogUtils.log(logger, JeusMessage_JMS5._6133_LEVEL, JeusMessage_JMS5._6133, message);
        }
        this.checkClosed();
        this.checkCapacity(message.getLength());
        message.setArrived();
        message.getStatus().setMessage(message);
        message.setDestinationManager(this);
        message.setQueuedTime(System.currentTimeMillis());
        this.globalOrderContainer.publish(message);
        if (JeusJMSProperties.FORCED_PERSISTENT || !message.isPersisted() && this.needPersistent(message)) {
            if (sync) {
                this.statusStoreAdaptor.produce(message.getStatus());
                this.storeAdaptor.produce(message);
            } else {
                this.statusStoreAdaptor.prepare(message.getStatus());
                this.storeAdaptor.prepare(message);
            }
        }
        return true;
    }

    @Override
    public EventEmitter commit(ServerMessage message) {
        this.preCommit(message);
        return this.postCommit(message);
    }

    @Override
    public void preCommit(ServerMessage message) {
        if (LogUtils.isLoggable(logger, JeusMessage_JMS5._6134_LEVEL)) {
            LogUtils.log(logger, JeusMessage_JMS5._6134_LEVEL, JeusMessage_JMS5._6134, message.getMessageID());
        }
    }

    @Override
    public EventEmitter postCommit(ServerMessage message) {
        if (LogUtils.isLoggable(logger, JeusMessage_JMS5._6139_LEVEL)) {
            LogUtils.log(logger, JeusMessage_JMS5._6139_LEVEL, JeusMessage_JMS5._6139, message.getMessageID());
        }
        this.increaseMemoryUsage(message.getLength());
        if (destination.getOverridingExpirationTime() != 0) {
            message.setJMSExpiration(destination.getOverridingExpirationTime());
        }
        message.runExpirationTask();
        // MessageEvent output
        EventEmitter emitter = null;
        if (!message.isDistributed()) {
            // Grouped messages go to the group container unless the destination passes groups
            // through; if the container refuses the offer the message is poisoned at once.
            if (!this.destination.isMessageGroupPass() && message.getMessageGroupName() != null) {
                if (!this.messageGroupContainer.offer(message, this.destination.getMessageGroupExpirationTime())) {
                    message.onMessageEvent(MessageEvent.POISONED);
                }
            } else if (message.isTransacted() || message.isPersistent()) {
                message.onMessageEvent(message.isScheduled() ? MessageEvent.SCHEDULING : MessageEvent.ARRIVED);
            } else {
                emitter = new ServerMessageEventEmitter(message, (message.isScheduled() ? MessageEvent.SCHEDULING : MessageEvent.ARRIVED));
            }

        } else {
            message.onMessageEvent(MessageEvent.DISTRIBUTED);
        }
        return emitter;
    }

    @Override
    public void preRollback(ServerMessage message) {
        if (LogUtils.isLoggable(logger, JeusMessage_JMS5._6135_LEVEL)) {
            LogUtils.log(logger, JeusMessage_JMS5._6135_LEVEL, JeusMessage_JMS5._6135, message.getMessageID());
        }
        this.storeAdaptor.rollback(message);
        this.statusStoreAdaptor.rollback(message.getStatus());
    }

    @Override
    public void postRollback(ServerMessage message) {
        if (LogUtils.isLoggable(logger, JeusMessage_JMS5._6140_LEVEL)) {
            LogUtils.log(logger, JeusMessage_JMS5._6140_LEVEL, JeusMessage_JMS5._6140, message.getMessageID());
        }
        message.setId(-1L);
        message.setDestinationManager(null);
        message.setQueuedTime(-1L);
    }

    /**
     * Skips prepare, so no capacity check and no store write happen; the subclass decides whether
     * the recovered message counts as distributed before the commit path fires its event.
     */
    public void recover(ServerMessage message) {
        message.setDistributed(this.isDistributed(message));
        EventEmitter emitter = this.commit(message);
        if (emitter != null) {
            emitter.emit();
        }
    }

    /**
     * Puts the message straight back into the distributor, bypassing the ARRIVED event and
     * statistics, then starts distribution.
     */
    public void unstack(ServerMessage message) {
        message.runExpirationTask();
        this.distributor.recover(message);
        this.distributor.startExecution();
    }

    @Override
    public void recoverAsReceived(ServerMessage message) {
        this.recoveryLock.compareAndSet(false, true);
        this.receivedQueue.enqueueMessage(message);
    }

    @Override
    public List<ServerMessage> getPendingReceived() {
        return this.receivedQueue.getQueueAsList();
    }

    @Override
    public void completeRecovery() {
        this.recoveryLock.compareAndSet(true, false);
    }

    /**
     * Capacity is checked for the whole batch before anything changes. Each message gets a fresh
     * local id through the RECEIVED event, then global order statuses, message statuses and
     * messages are stored in that order between the listener hooks. No ARRIVED event fires here;
     * that waits for transmitConfirm.
     */
    public void received(List<ServerMessage> messages) throws JMSException {
        this.checkClosed();
        int totalMessageSize = 0;
        for (ServerMessage message : messages) {
            totalMessageSize += message.getLength();
        }
        this.checkCapacity(totalMessageSize);
        List<MessageStatus> statuses = new LinkedList<MessageStatus>();
        List<GlobalOrderStatus> globalOrderStatuses = new LinkedList<GlobalOrderStatus>();
        for (ServerMessage message : messages) {
            message.init();
            message.setDestinationManager(this);
            message.onMessageEvent(MessageEvent.RECEIVED);
            statuses.add(message.getStatus());
            if (message.getGlobalOrderStatus() != null) {
                globalOrderStatuses.add(message.getGlobalOrderStatus());
            }
        }
        if (transmitEventListener != null) {
            transmitEventListener.onBeforeReceive(messages);
        }
        if (!globalOrderStatuses.isEmpty()) {
            this.globalOrderContainer.storeStatuses(globalOrderStatuses);
        }
        this.statusStoreAdaptor.received(statuses.toArray(new MessageStatus[statuses.size()]));
        this.storeAdaptor.received(messages.toArray(new ServerMessage[messages.size()]));
        if (transmitEventListener != null) {
            transmitEventListener.onAfterReceive(messages);
        }
        this.increaseMemoryUsage(totalMessageSize);
    }

    protected abstract boolean isDistributed(ServerMessage message);

    @Override
    public void handleTransmit(List<ServerMessage> messages) throws JMSException {
        this.received(messages);
        this.receivedQueue.enqueueMessages(messages.toArray(new ServerMessage[messages.size()]));
    }

    @Override
    public void cancelAllTransmit() {
        List<ServerMessage> messages = this.receivedQueue.getQueueAsList();
        List<MessageStatus> statuses = new LinkedList<MessageStatus>();
        List<GlobalOrderStatus> globalOrderStatuses = new LinkedList<GlobalOrderStatus>();
        if (messages.size() == 0) {
            return;
        }
        for (ServerMessage message : messages) {
            this.receivedQueue.removeMessage(message.getMessageID());
            statuses.add(message.getStatus());
            if (message.getGlobalOrderStatus() != null) {
                globalOrderStatuses.add(message.getGlobalOrderStatus());
            }
        }
        if (!globalOrderStatuses.isEmpty()) {
            this.globalOrderContainer.deleteStatuses(globalOrderStatuses);
        }
        this.removeStoreMessages(messages);
        this.removeStatuses(statuses);
        for (ServerMessage message : messages) {
            message.clearResource();
        }
    }

    @Override
    public void cancelTransmit(List<MessageID> messageIDs) {
        List<ServerMessage> messages = new LinkedList<ServerMessage>();
        List<MessageStatus> statuses = new LinkedList<MessageStatus>();
        List<GlobalOrderStatus> globalOrderStatuses = new LinkedList<GlobalOrderStatus>();
        for (MessageID messageID : messageIDs) {
            ServerMessage message = this.receivedQueue.removeMessage(messageID);
            if (message != null) {
                messages.add(message);
                statuses.add(message.getStatus());
                if (message.getGlobalOrderStatus() != null) {
                    globalOrderStatuses.add(message.getGlobalOrderStatus());
                }
            }
        }
        if (!globalOrderStatuses.isEmpty()) {
            this.globalOrderContainer.deleteStatuses(globalOrderStatuses);
        }
        this.removeStoreMessages(messages);
        this.removeStatuses(statuses);
        for (ServerMessage message : messages) {
            message.clearResource();
        }
    }

    @Override
    public List<MessageID> checkTransmit(List<MessageID> messageIDs) {
        List<MessageID> result = new LinkedList<MessageID>();
        for (MessageID messageID : messageIDs) {
            if (this.receivedQueue.containsMessage(messageID)) {
                result.add(messageID);
            }
        }
        return result;
    }

    @Override
    public void transmitConfirm(List<MessageID> messageIDs) {
        List<ServerMessage> messages = new LinkedList<ServerMessage>();
        List<MessageStatus> statuses = new LinkedList<MessageStatus>();
        for (MessageID messageID : messageIDs) {
            ServerMessage message = this.receivedQueue.removeMessage(messageID);
            if (message != null) {
                messages.add(message);
                statuses.add(message.getStatus());
            }
        }
        if (transmitEventListener != null) {
            transmitEventListener.onBeforeArrive(messages);
        }
        this.removeStatuses(statuses);
        if (transmitEventListener != null) {
            transmitEventListener.onAfterArrive(messages);
        }
        for (ServerMessage message : messages) {
            this.globalOrderContainer.publish(message);
            message.onMessageEvent(MessageEvent.ARRIVED);
            this.stats.getMessageCount().decrease();
        }
    }

    @Override
    public ClusterTargetInfo getClusterTargetInfo() {
        return new DestinationInfo(this.getDestination());
    }

    public void removeStoreMessage(ServerMessage message) {
        this.storeAdaptor.removed(message, false);
    }

    public void removeStoreMessages(List<ServerMessage> messages) {
        for (ServerMessage message : messages) {
            this.storeAdaptor.removed(message, false);
        }
    }

    public void removeStatuses(List<MessageStatus> statuses) {
        this.statusStoreAdaptor.removed(statuses.toArray(new MessageStatus[statuses.size()]));
    }

    /**
     * Single entry point for message events; each case hands off to one handler.
     */
    public void onMessageEvent(ServerMessage message, MessageEvent event) {
        if (LogUtils.isLoggable(logger, JeusMessage_JMS5._6137_LEVEL)) {
            LogUtils.log(logger, JeusMessage_JMS5._6137_LEVEL, JeusMessage_JMS5._6137, event, message.getMessageID(), this);
        }
        switch (event) {
            case ARRIVED :
                this.onArrive(message);
                break;
            case RECEIVED :
                this.onReceive(message);
                break;
            case SCHEDULED :
                this.onSchedule(message);
                break;
            case COMPLETED :
                this.onComplete(message);
                break;
            case DISTRIBUTED :
                this.onDistribute(message);
                break;
            case UNDISTRIBUTED :
                this.onUndistribute(message);
                break;
            case LOCAL_UNDISTRIBUTED :
                this.onLocalUndistribute(message);
                break;
            // RECOVERY_REMOVED falls through to REMOVED after detaching the manager, so both run
            // onRemove.
            case RECOVERY_REMOVED :
                message.setDestinationManager(null);
            case REMOVED :
                this.onRemove(message);
                break;
            case EXPIRED :
                this.onExpire(message);
                break;
            case POISONED :
                this.onPoison(message);
        }
    }

    /**
     * Repeats the group check from postCommit for messages that reach ARRIVED through an event. An
     * overwriting message is not counted by stats.arrived since it replaces one already counted.
     * The after-arrive hook runs once the message is submitted to the serial executor, not after
     * it is distributed.
     */
    void onArrive(ServerMessage message) {
        if (!this.destination.isMessageGroupPass() && message.getMessageGroupName() != null) {
            if (!this.messageGroupContainer.offer(message, this.destination.getMessageGroupExpirationTime())) {
                message.onMessageEvent(MessageEvent.POISONED);
            }
        } else {
            ServerMessageEventListener eventListener = ServerMessage.getServerMessageEventListener();
            if (eventListener != null) {
                eventListener.onBeforeArrive(message);
            }
            if (message.isOverwriting() == false) {
                this.stats.arrived(message);
            }
            this.internalExecutor.execute(distributor, message);
            if (eventListener != null) {
                eventListener.onAfterArrive(message);
            }

        }
    }

    /**
     * A transmitted message gets an id from this manager's store, and its status is rebound to it.
     */
    void onReceive(ServerMessage message) {
        message.setId(this.createUniqueID());
        message.getStatus().setMessage(message);
        message.setReceived();
    }

    /**
     * A scheduled message that comes due is treated as a fresh arrival.
     */
    void onSchedule(ServerMessage message) {
        message.onMessageEvent(MessageEvent.ARRIVED);
    }

    void onComplete(ServerMessage message) {
        // Read first: completing the message in a journal store drops its store reference.
        MessageStore store = message.getStore();
        ServerMessageEventListener eventListener = ServerMessage.getServerMessageEventListener();
        if (eventListener != null) {
            eventListener.onBeforeComplete(message);
        }

        // Marks delivery, completes every subscription copy and acknowledges global order before
        // the store sees the completion.
        this.stats.delivered(message);
        message.setCompleted();
        for (SubscriptionMessage subscriptionMessage : message.getSubscriptionMessages()) {
            subscriptionMessage.onSubscriptionEvent(SubscriptionEvent.DONE);
        }
        this.globalOrderContainer.acknowledge(message);
        this.storeAdaptor.completed(message);

        if (eventListener != null) {
            eventListener.onAfterComplete(message);
        }

        // Uses the store read at the top, since the message may no longer carry it; this may count
        // down a pending store-release latch.
        this.decreaseDistributed(store);
        message.clearResource();
    }

    void onDistribute(ServerMessage message) {
        // A non-local store counts toward its broker's outstanding distributed messages until
        // completion.
        message.setDistributed(true);
        this.increaseDistributed(message);
    }

    void onUndistribute(ServerMessage message) {
        message.setDistributed(false);
    }

    void onLocalUndistribute(ServerMessage message) {
        message.setDistributed(false);
    }

    void onRemove(ServerMessage message) {
        // a removed (or expired) message of a global order key lets the next one go, as completion does
        this.globalOrderContainer.acknowledge(message);
        this.storeAdaptor.removed(message, false);
        this.statusStoreAdaptor.removed(message.getStatus());
        message.clearResource();
    }

    /**
     * Group and global-order cleanup runs after the lock is released. Global order only needs
     * expiring for a message that was still held back, that is not yet ready to distribute.
     */
    void onExpire(ServerMessage message) {
        // Read under the distribution lock. Distributed messages expire through their
        // subscriptions, and others go to the destination's expiration policy. The message is
        // already marked expired (80), which ends isDistributed() (64), so the subscriptions that
        // hold it tell.
        synchronized (this.getDistributionLock()) {
            if (!message.getSubscriptionMessages().isEmpty()) {
                for (SubscriptionMessage subscriptionMessage : message.getSubscriptionMessages()) {
                    subscriptionMessage.onSubscriptionEvent(SubscriptionEvent.EXPIRED);
                }
            } else {
                this.destination.getExpirationPolicy().onExpire(message);
            }
        }
        if (message.getMessageGroupName() != null) {
            this.messageGroupContainer.expire(message);
        }
        if (message.getGlobalOrderKey() != null && message.isGlobalOrderReadyToDistribute() == false) {
            this.globalOrderContainer.expire(message);
        }
        this.stats.expired(message);
    }

    void onPoison(ServerMessage message) {
        // Uses the configured dead letter destination when it has a manager on this server,
        // otherwise the default dead letter queue.
        DestinationManager manager = DestinationUtil.findLocalDestinationManager(this.destination.getDeadLetterDestinationName());
        if (manager == null)
            manager = DestinationUtil.getDeadLetterQueue();

        // The message leaves this destination's store before the dead letter manager enqueues its
        // copy.
        this.storeAdaptor.removed(message, false);
        this.stats.poisoned(message);
        manager.handleDeadLetter(message);
    }

    /**
     * Runs on the dead letter manager: every subscription copy of the original is finished, then a
     * copy of the client message retargeted at this destination is wrapped, reset, given a local
     * id and enqueued. If copying or enqueueing throws, the failure is logged and the original is
     * still detached.
     */
    public void handleDeadLetter(ServerMessage message) {
        message.reconstructBuffer();
        for (SubscriptionMessage subscriptionMessage : message.getSubscriptionMessages()) {
            subscriptionMessage.onSubscriptionEvent(SubscriptionEvent.DONE);
        }
        try {
            ClientMessage copied = message.getClientMessageCopy();
            copied.setJMSDestination(this.destination);
            ServerMessage wrapped = new ServerMessage(copied);
            wrapped.reset();
            wrapped.init();
            wrapped.setId(this.createUniqueID());
            this.enqueue(wrapped);
        } catch (Exception e) {
            if (LogUtils.isLoggable(logger, JeusMessage_JMS5._6149_LEVEL)) {
                LogUtils.log(logger, JeusMessage_JMS5._6149_LEVEL, JeusMessage_JMS5._6149, message.getMessageID());
            }
        }
        message.clearResource(false);
        message.setDestinationManager(null);
        message.setQueuedTime(-1);
    }

    abstract void registerMBean(JMSResource resource) throws JMSException;

    public abstract boolean distribute(ServerMessage message);

    public abstract boolean needPersistent(ServerMessage message);

    abstract SubscriptionManager addSubscriber(long consumerId, String selector, boolean noLocal) throws JMSException;

    abstract void removeSubscriber(long consumerId);

    public abstract boolean isQueue();

    public abstract List<AbstractConsumer> getJMSConsumers();

    public abstract void refresh();

    /**
     * Only flips closed; afterwards checkClosed rejects new prepares and receives, and
     * startDistribution does nothing. postShutdown does the rest.
     */
    public synchronized void preShutdown() {
        closed.compareAndSet(false, true);
    }

    /**
     * -1 is passed as the graceful shutdown time.
     */
    public void shutdown() {
        this.preShutdown();
        this.postShutdown(-1L);
    }

    @GracefulShutdown
    public abstract long postShutdown(long gracefulShutdownTime);

    void clearResources() {
        this.unbindDestination();
        this.destoryMBean();
    }

    /**
     * The last argument is false for a dead letter queue, and unbindDestination mirrors the same
     * choice.
     */
    void bindDestination() throws JMSException {
        AdministeredObjectBinder.bind(this.destination.getExportName(), this.destination, !this.getDestination().isDeadLetterQueue());
    }

    void unbindDestination() {
        try {
            AdministeredObjectBinder.unbindGracefully(this.destination.getExportName(), !this.getDestination().isDeadLetterQueue());
        } catch (JMSException e) {
            if (LogUtils.isLoggable(logger, JeusMessage_JMS5._6576_LEVEL)) {
                LogUtils.log(logger, JeusMessage_JMS5._6576_LEVEL, JeusMessage_JMS5._6576, this.destination.getExportName());
            }
        }
    }

    /**
     * Nulls the resource so a second call does nothing.
     */
    private void destoryMBean() {
        if (this.resource != null) {
            this.resource.destroyMBean();
            this.resource = null;
        }
    }

    public boolean receiverRegistable() {
        return true;
    }

    @Override
    public void enlisted(XAParticipant participant) {
        synchronized (this.participatingLock) {
            if (this.participating == null) {
                this.participating = new HashSet<XAParticipant>();
            }

            this.participating.add(participant);
        }
    }

    @Override
    public void delisted(XAParticipant participant) {
        synchronized (this.participatingLock) {
            if (this.participating == null) {
                return;
            }

            this.participating.remove(participant);
        }
    }

    /**
     * Refuses while any XA participant is enlisted; the set empties through delisted.
     */
    @Override
    public void checkTransactionInProgress() throws JMSException {
        synchronized (this.participatingLock) {
            if (this.participating != null && !this.participating.isEmpty()) {
                throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._2229, this.getDestinationName(), 2);
            }
        }
    }

    public void checkConsumers() throws JMSException {
        if (this.hasConsumers()) {
            throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._2230, this.getDestinationName(), 1);
        }
    }

    abstract boolean hasConsumers();

    public abstract int removeAllMessages() throws JMSException;

    /**
     * The log shows current usage plus the absolute change, and the projected total.
     */
    void increaseMemoryUsage(int change) {
        if (LogUtils.isLoggable(logger, JeusMessage_JMS5._6138_LEVEL)) {
            LogUtils.log(logger, JeusMessage_JMS5._6138_LEVEL, JeusMessage_JMS5._6138, this, usingBytes.getCurrent() + " + " + Math.abs(change), (usingBytes.getCurrent() + change));
        }
        usingBytes.increase(change);
    }

    public void decreaseMemoryUsage(int change) {
        if (LogUtils.isLoggable(logger, JeusMessage_JMS5._6138_LEVEL)) {
            LogUtils.log(logger, JeusMessage_JMS5._6138_LEVEL, JeusMessage_JMS5._6138, this, usingBytes.getCurrent() + " - " + Math.abs(change), (usingBytes.getCurrent() - change));
        }
        usingBytes.decrease(change);

    }

    /**
     * Inclusive: usage equal to the high mark already counts as exceeding it.
     */
    public boolean exceedHighMark() {
        return usingBytes.getCurrent() >= this.destination.getHighMark();
    }

    /**
     * Strict: with a limit of 1000 and 900 bytes in use, a 100-byte message fits (1000 is not
     * above 1000) but a 101-byte one does not.
     */
    boolean exceedLimit(int size) {
        return (usingBytes.getCurrent() + size) > this.destination.getLimit();
    }

    public void checkClosed() throws JMSException {
        if (this.closed.get() == true) {
            throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._2231, this.getDestinationName(),
                    3);
        }
    }

    public void checkCapacity(int size) throws JMSException {
        if (this.exceedLimit(size)) {
            throw JMSExceptionFactory
                    .createJMSException(JeusMessage_JMS._2232, this, this.destination.getLimit(), 11);
        }
    }

    public T getDestination() {
        return destination;
    }

    public String getDestinationName() {
        return this.destination.getLocalName();
    }

    public long getId() {
        return this.destination.getId();
    }

    public S getMessageStore() {
        return storeAdaptor;
    }

    public DestinationTransmitBroker getTransmitBroker() {
        return transmitBroker;
    }

    public void registerTargetServer(String targetServer) {
        transmitBroker.registerTargetServer(targetServer);
    }

    public void unregisterTargetServer(String targetServer) {
        transmitBroker.unregisterTargetServer(targetServer);
    }

    public ObjectName getObjectName() {
        return this.resource.getObjectName();
    }

    public long getPendingMessageCount() {
        return 0L;
    }

    public long getDispatchedMessageCount() {
        return 0L;
    }

    public int getRemainingMessages() {
        return 0;
    }

    public long getMessageCount() {
        return this.stats.getMessageCount().getCount();
    }

    public long getExpiredMessageCount() {
        return this.stats.getExpiredMessageCount().getCount();
    }

    /**
     * Two managers are equal when they manage equal destinations, whatever their state.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof DestinationManager)) {
            return false;
        }
        DestinationManager another = (DestinationManager)obj;
        return this.destination.equals(another.destination);
    }

    /**
     * Copies current statistics into a new holder for this destination; what is reset depends on
     * the stats provider.
     */
    public JMSEndpointStatsHolder resetMessageStats() {
        return this.stats.createTemporaryStats(new JMSDestinationStatsHolder(destination));
    }

    /**
     * Suspending twice throws instead of being ignored.
     */
    public void suspendConsumption() throws JMSException {
        synchronized (this.consumptionSuspendLock) {
            if (this.consumptionSuspended) {
                throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._10004, this);
            }
            this.consumptionSuspended = true;
            if (LogUtils.isLoggable(logger, JeusMessage_JMS5._6143_LEVEL)) {
                LogUtils.log(logger, JeusMessage_JMS5._6143_LEVEL, JeusMessage_JMS5._6143, this);
            }
        }
    }

    /**
     * Consumption cannot be resumed while the whole JMS engine is suspended.
     */
    public void resumeConsumption() throws JMSException {
        synchronized (this.consumptionSuspendLock) {
            if (!this.consumptionSuspended) {
                throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._10005, this);
            }
            if (JMSEngine.getJMSEngine().isSuspended()) {
                throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._10006, this);
            }
            this.consumptionSuspended = false;
            if (LogUtils.isLoggable(logger, JeusMessage_JMS5._6144_LEVEL)) {
                LogUtils.log(logger, JeusMessage_JMS5._6144_LEVEL, JeusMessage_JMS5._6144, this);
            }
        }
    }

    public void suspendProduction() throws JMSException {
        synchronized (this.productionSuspendLock) {
            if (this.productionSuspended) {
                throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._10007, this);
            }
            this.productionSuspended = true;
            if (LogUtils.isLoggable(logger, JeusMessage_JMS5._6145_LEVEL)) {
                LogUtils.log(logger, JeusMessage_JMS5._6145_LEVEL, JeusMessage_JMS5._6145, this);
            }
        }
    }

    /**
     * Same rules as resumeConsumption, and it also wakes producers waiting in
     * checkProductionSuspended. The lock order is productionSuspendLock, then checkSuspendLock.
     */
    public void resumeProduction() throws JMSException {
        synchronized (this.productionSuspendLock) {
            if (!this.productionSuspended) {
                throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._10008, this);
            }
            if (JMSEngine.getJMSEngine().isSuspended()) {
                throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._10009, this);
            }
            this.productionSuspended = false;
            synchronized (this.checkSuspendLock) {
                this.checkSuspendLock.notifyAll();
            }
            if (LogUtils.isLoggable(logger, JeusMessage_JMS5._6146_LEVEL)) {
                LogUtils.log(logger, JeusMessage_JMS5._6146_LEVEL, JeusMessage_JMS5._6146, this);
            }
        }
    }

    public boolean isProductionSuspended() {
        return this.productionSuspended;
    }

    public boolean isConsumptionSuspended() {
        return this.consumptionSuspended;
    }

    public Object getConsumptionSuspendLock() {
        return this.consumptionSuspendLock;
    }

    /**
     * Waits in total at most the configured time, recomputing what remains after each wake-up. For
     * example, with 5000 ms and an early wake at 2000 ms it waits 3000 ms more. Interrupts are
     * swallowed and the wait continues. A wait time of zero or less means no waiting: a suspended
     * destination throws at once.
     */
    public void checkProductionSuspended() throws JMSException {
        synchronized (this.checkSuspendLock) {
            long waitTime = JeusJMSProperties.DEFAULT_PRODUCTION_SUSPEND_WAIT_TIME;
            long due = waitTime + System.currentTimeMillis();
            while (productionSuspended && waitTime > 0) {
                try {
                    this.checkSuspendLock.wait(waitTime);
                } catch (InterruptedException ignore) {
                }
                waitTime = due - System.currentTimeMillis();
            }
            if (this.productionSuspended) {
                throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._12, this.getDestinationName(), 14);
            }
        }
    }

    /**
     * Sequence part of the ids made by createMessageIDForImport, starting at 0 and shared across
     * all imports into this manager.
     */
    private final AtomicInteger importedMessageSeq = new AtomicInteger(0);

    /**
     * Refused while the engine is suspended. A null or empty import returns 0 without producing;
     * otherwise the count of messages that produce accepted is returned.
     */
    public int importMessage(JMSMessageImporter imported, boolean overwrite) throws JMSException {
        if (JMSEngine.getJMSEngine().isSuspended()) {
            throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._10001);
        }
        List<ServerMessage> serverMessages = imported.importMessages(this, overwrite);
        if (serverMessages != null && !serverMessages.isEmpty()) {
            if (LogUtils.isLoggable(logger, JeusMessage_JMS5._6142_LEVEL)) {
                LogUtils.log(logger, JeusMessage_JMS5._6142_LEVEL, JeusMessage_JMS5._6142, serverMessages.size());
            }
            if (!this.isConsumptionSuspended() && overwrite && LogUtils.isLoggable(logger, JeusMessage_JMS5._6147_LEVEL)) {
                LogUtils.log(logger, JeusMessage_JMS5._6147_LEVEL, JeusMessage_JMS5._6147, this.getDestinationName());
            }
            return this.produce(serverMessages);
        }
        return 0;
    }

    public abstract ServerMessage getMessage(MessageID messageID);

    public MessageID createMessageIDForImport(MessageID previousID) {
        // Every imported id uses broker id 1 with this manager's hashCode, keeping the source
        // connection id and a fresh sequence number.
        short importedBrokerID = 1;
        return new MessageID(importedBrokerID, this.hashCode(), previousID.getConnectionID(), this.importedMessageSeq.getAndIncrement());
    }

    void increaseDistributed(ServerMessage message) {
        MessageStore store = message.getStore();
        String brokerName = store.getBrokerName();
        if (!store.isLocal()) {
            synchronized (this.getDistributionLock()) {
                AtomicInteger integer = this.failedOverAndDistributedMessages.get(brokerName);
                if (integer == null) {
                    integer = new AtomicInteger();
                    this.failedOverAndDistributedMessages.put(brokerName, integer);
                }
                integer.incrementAndGet();
            }
        }
    }

    /**
     * When the broker's count reaches zero and a release was requested, both map entries are
     * dropped and the latch is counted down, unblocking the waiting requester. An entry for the
     * broker must already exist, created by increaseDistributed.
     */
    void decreaseDistributed(MessageStore store) {
        String brokerName = store.getBrokerName();
        if (!store.isLocal()) {
            synchronized (this.getDistributionLock()) {
                if (this.failedOverAndDistributedMessages.get(brokerName).decrementAndGet() == 0
                        && this.storesToBeReleased.keySet().contains(brokerName)) {
                    this.failedOverAndDistributedMessages.remove(brokerName);
                    this.storesToBeReleased.remove(brokerName).countDown();
                }
            }
        }
    }

    /**
     * Under the distribution lock, runs the clean-up hook, then either parks the latch until
     * outstanding messages for that broker complete or counts it down at once when none remain.
     */
    public void requestStoreRelease(CountDownLatch latch, String remoteBroker) {
        synchronized (this.getDistributionLock()) {
            this.cleanUndistributedMessages(remoteBroker);
            if (failedOverAndDistributedMessages.get(remoteBroker) != null && failedOverAndDistributedMessages.get(remoteBroker).get() != 0) {
                this.storesToBeReleased.put(remoteBroker, latch);
            } else {
                this.failedOverAndDistributedMessages.remove(remoteBroker);
                latch.countDown();
            }
        }
    }

    /**
     * Hook with an empty body here, called under the distribution lock before the outstanding
     * count is checked.
     */
    void cleanUndistributedMessages(String remoteBroker) {
    }

    /**
     * Runs on the internal serial executor, so messages for this destination are distributed one
     * at a time.
     */
    class Distributor extends ServerMessageSerialExecutable {
        private final JeusLogger distributorLogger = JeusLogger.getLogger(DestinationManager.logger.getName() + ".Distributor");

        @Override
        protected void preProcess(ServerMessage message) {
            ServerMessageEventListener eventListener = ServerMessage.getServerMessageEventListener();
            if (eventListener != null) {
                eventListener.onBeforeDistribute(message);
            }
            super.preProcess(message);
        }

        /**
         * A message from a remote store whose release is pending is held back and reports false.
         * Otherwise the global order container may take it; if it does, it is held back, and only
         * if it does not is the subclass's distribute called.
         */
        @Override
        public boolean process(ServerMessage message) throws Exception {
            if (!message.getStore().isLocal()
                    && DestinationManager.this.storesToBeReleased.keySet().contains(message.getStore().getBrokerName())) {
                return false;
            }
            return !DestinationManager.this.globalOrderContainer.enqueue(message) && DestinationManager.this.distribute(message);
        }

        @Override
        public boolean postProcess(ServerMessage message, int result) {
            ServerMessageEventListener eventListener = ServerMessage.getServerMessageEventListener();
            if (eventListener != null) {
                eventListener.onAfterDistribute(message);
            }
            if (LogUtils.isLoggable(this.distributorLogger, JeusMessage_JMS5._6141_LEVEL)) {
                LogUtils.log(this.distributorLogger, JeusMessage_JMS5._6141_LEVEL, JeusMessage_JMS5._6141, size());
            }
            return super.postProcess(message, result);
        }
    }

    /**
     * Carries a message and its event so the caller of produce can fire it later through emit.
     */
    private static class ServerMessageEventEmitter implements EventEmitter {
        private final ServerMessage source;
        private final MessageEvent event;
        private ServerMessageEventEmitter(ServerMessage source, MessageEvent event) {
            this.source = source;
            this.event = event;
        }
        @Override
        public void emit() {
            source.onMessageEvent(event);
        }
    }
}
