/*
 * Runs this broker's side of the cluster. init stores the availability entry and fills a status
 * table of peers from the domain configuration. start then announces this broker's boot and
 * connection factories and marks the manager started. Admin messages come in through
 * receiveMessage, while the availability layer's join, boot, leave and failure callbacks update
 * the status table, switch per-broker distributed topic subscriptions on or off, and pass each
 * event to the membership listeners. init must run before start, because start, reportJoin,
 * reportBoot and receiveMessage send through the stored entry.
 */
package jeus.jms.server.cluster.facility.impl;

import static jeus.jms.common.util.log.JeusMessage_JMSCluster.*;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.jms.JMSException;

import jeus.jms.common.message.admin.AdminMessage;
import jeus.jms.common.util.log.LogUtils;
import jeus.jms.server.availability.AvailabilityEntry;
import jeus.jms.server.availability.AvailabilityEventListener;
import jeus.jms.server.availability.AvailabilityMessageCallback;
import jeus.jms.server.availability.message.MessageWrapper;
import jeus.jms.server.availability.message.NotifyServerBootMessage;
import jeus.jms.server.cluster.JMSClusterProperties;
import jeus.jms.server.cluster.config.ConnectionFactoryConfig;
import jeus.jms.server.cluster.config.ConnectionFactoryInfo;
import jeus.jms.server.cluster.facility.ClusterMembershipListener;
import jeus.jms.server.cluster.facility.ConnectionProtocol;
import jeus.jms.server.cluster.facility.ServerStatus;
import jeus.jms.server.cluster.facility.SubscriptionProtocol;
import jeus.jms.server.cluster.facility.TransmitProtocol;
import jeus.jms.server.cluster.facility.message.BrowseMessageOnClusterMessage;
import jeus.jms.server.cluster.facility.message.BrowseQueueOnClusterMessage;
import jeus.jms.server.cluster.facility.message.ClientIdAddRemoveMessage;
import jeus.jms.server.cluster.facility.message.ClientIdSyncCacheMessage;
import jeus.jms.server.cluster.facility.message.ClusterTargetStatusQueryMessage;
import jeus.jms.server.cluster.facility.message.SharedSubscriptionUnsubscribeMessage;
import jeus.jms.server.cluster.facility.message.SubscriptionInfoSyncCacheMessage;
import jeus.jms.server.cluster.facility.message.SubscriptionReplyMessage;
import jeus.jms.server.cluster.facility.message.SubscriptionRequestMessage;
import jeus.jms.server.cluster.facility.message.SubscriptionStatusUpdateMessage;
import jeus.jms.server.cluster.facility.message.TransmitAsyncMessage;
import jeus.jms.server.cluster.facility.message.TransmitAskReplyMessage;
import jeus.jms.server.cluster.facility.message.TransmitConfirmMessage;
import jeus.jms.server.cluster.facility.message.TransmitDemandMessage;
import jeus.jms.server.cluster.facility.message.TransmitReplyMessage;
import jeus.jms.server.cluster.facility.message.TransmitRequestMessage;
import jeus.jms.server.cluster.facility.policy.DemandPolicy;
import jeus.jms.server.cluster.facility.policy.DemandToMaxMessageCountPolicy;
import jeus.jms.server.JMSEngine;
import jeus.jms.server.config.ConnectionFactoryUtil;
import jeus.jms.server.config.JMSConfig;
import jeus.jms.server.manager.DestinationManager;
import jeus.jms.server.manager.DestinationUtil;
import jeus.jms.server.manager.DistributedTopicSubscriptionManager;
import jeus.jms.server.manager.SubscriptionUtil;
import jeus.jms.server.manager.TopicManager;
import jeus.jms.server.mbean.JMSConnectionFactoryResource;
import jeus.server.Server;
import jeus.server.config.Utils;
import jeus.server.config.util.QueryFactory;
import jeus.util.logging.JeusLogger;
import jeus.xml.binding.jeusDD.ClusterType;
import jeus.xml.binding.jeusDD.ClustersType;
import jeus.xml.binding.jeusDD.DomainType;
import jeus.xml.binding.jeusDD.ServerType;

/**
 * The engine's one cluster manager, also returned by getInstance(); it tracks the boot status of
 * cluster servers. It routes cluster admin messages by operation ID, to the transmit, subscription
 * or connection protocol, or to a callback in processorMap. Membership events are forwarded to the
 * registered listeners, the subscription and connection protocols among them.
 */
public class JMSClusterManager implements
                                  AvailabilityEventListener {
    private static final JeusLogger logger = LogUtils.getLogger(JMSClusterManager.class);

    /**
     * Status of each known broker, keyed by name. It is filled by initializeStatusMap and changed
     * only by the boot, leave and failure reports, always under this map's own monitor. Entries
     * are put but never removed in this class, so the key set only grows.
     */
    private final Map<String, ServerStatus> brokerStatusMap = new HashMap<String, ServerStatus>();

    /**
     * Callbacks for operation IDs that the switch in receiveMessage does not name. A callback is
     * looked up and invoked while this map's lock is held, so it runs inside that lock.
     */
    private final Map<Byte, AvailabilityMessageCallback>
            processorMap = new HashMap<Byte, AvailabilityMessageCallback>();

    /**
     * Built in start from the deployed connection factory resources, sent in boot notices and
     * merged with peers' configurations; it is null until start has run.
     */
    private ConnectionFactoryConfig connectionFactoryConfig;

    /**
     * Written by every constructor call, not only by getInstance, so the manager constructed last
     * is the one getInstance returns.
     */
    private static JMSClusterManager instance;

    /**
     * Static, so shared by every instance. initialized is set by init and cleared by stop, while
     * started is set by start and is not cleared anywhere in this class.
     */
    private static AtomicBoolean initialized = new AtomicBoolean(false);
    private static AtomicBoolean started = new AtomicBoolean(false);

    /**
     * Availability layer handle supplied to init; every send to a peer and the master check in
     * start go through it.
     */
    private AvailabilityEntry entry;

    /**
     * Demand policy returned unchanged by getDemandPolicy; nothing in this class replaces it.
     */
    private DemandPolicy policy = new DemandToMaxMessageCountPolicy();

    /**
     * Transmit side of the cluster: receiveMessage hands it operation IDs 117 to 121 and 123 to
     * 126, start runs its pending resolve tasks, and reportBoot calls its refresh hook.
     */
    private TransmitProtocol protocol = new JMSTransmitManager();

    private final JMSClusterSubscriptionManager subscriptionProtocol = new JMSClusterSubscriptionManager();

    private final JMSClusterConnectionManager connectionProtocol = new JMSClusterConnectionManager();

    private final List<ClusterMembershipListener> listeners = new LinkedList<ClusterMembershipListener>();

    /**
     * The subscription and connection protocols become the first two listeners. Because the list
     * keeps insertion order and is walked front to back, they see every join, ready, leave and
     * failure event before any listener added later through registerClusterMembershipListener.
     */
    public JMSClusterManager() {
        instance = this;
        listeners.add(subscriptionProtocol);
        listeners.add(connectionProtocol);
    }

    /**
     * Returns true if this managers is initialized.
     *
     * @return true if this managers is initialized
     */
    public static boolean isInitialized() {
        return initialized.get();
    }

    public static boolean isStarted() {
        return started.get();
    }

    /**
     * Get the singleton instance of this manager.
     *
     * @return the singleton instance of this manager
     */
    public synchronized static JMSClusterManager getInstance() {
        // Synchronized on the class, so concurrent first calls through here create at most one
        // manager; a manager built directly with new is returned too, because the constructor
        // writes instance.
        if (instance == null) {
            instance = new JMSClusterManager();
        }
        return instance;
    }

    /**
     * Gets the instance of {@link AvailabilityEntry} registered for this provider.
     *
     * @return the instance of {@link AvailabilityEntry} registered for this manager
     */
    public AvailabilityEntry getEntry() {
        return entry;
    }

    /**
     * Gets the configured policy to decide when/how many messages are to be demanded.
     *
     * @return the configured policy to decide when/how many messages are to be demanded
     */
    public DemandPolicy getDemandPolicy() {
        return policy;
    }

    /**
     * Gets the transmit protocol which is defined.
     *
     * @return the transmit protocol
     */
    public TransmitProtocol getTransmitProtocol() {
        return protocol;
    }

    public SubscriptionProtocol getSubscriptionProtocol() {
        return subscriptionProtocol;
    }

    public ConnectionProtocol getConnectionProtocol() {
        return connectionProtocol;
    }

    /**
     * Registers a cluster membership listener.
     *
     * @param listener the cluster membership listener to register
     */
    public void registerClusterMembershipListener(ClusterMembershipListener listener) {
        // Uses the list's monitor, the same one the report methods hold while iterating, so a
        // listener added during a notification waits until that pass has finished.
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    /**
     * Initializes the internal data structures of cluster manager.
     *
     * @param entry the global availability entry
     * @throws Exception any exception occurs internally
     */
    public void init(AvailabilityEntry entry) throws Exception {
        // The flag is raised only after initializeStatusMap returns, so a caller that sees
        // isInitialized true finds the status table already filled.
        this.entry = entry;
        initializeStatusMap();
        initialized.set(true);

        if (LogUtils.isLoggable(logger, _1001_LEVEL)) {
            LogUtils.log(
                    logger,
                    _1001_LEVEL,
                    _1001);
        }
    }

    /**
     * Starts this manager.
     *
     * @throws Exception any exception occurs internally
     */
    public void start() throws Exception {
        // A new config replaces any earlier one on each start, with one facility per connection
        // factory resource.
        connectionFactoryConfig = new ConnectionFactoryConfig();
        for (JMSConnectionFactoryResource resource : ConnectionFactoryUtil.getResources()) {
            connectionFactoryConfig.addFacility(new ConnectionFactoryInfo(resource.getFactoryName(), resource.getFactory()));
        }
        // The boot notice passes true as its last argument, where the notices built in reportJoin
        // and reportBoot pass false; this manager registers as an event listener only after the
        // send.
        entry.sendNotifyMessage(new NotifyServerBootMessage(JMSEngine.getJMSEngine().getBrokerName(), connectionFactoryConfig, true));
        entry.registerAvailabilityEventListener(this);
        // An empty sync message asks the master for its client ID and subscription tables.
        if (!entry.isMaster()) {
            entry.sendRequestMessage(MessageWrapper.wrapForServer(new ClientIdSyncCacheMessage(), entry.getMaster()));
            entry.sendRequestMessage(MessageWrapper.wrapForServer(new SubscriptionInfoSyncCacheMessage(), entry.getMaster()));
        }
        // Pending transmit work runs before started is raised. A reportBoot that arrives before
        // this point records the peer's status but skips the listener, config merge and topic
        // subscription steps.
        protocol.executePendingResolveTasks();
        started.set(true);
    }

    public void prepareShutdown() {
    }

    /**
     * Stops this manager.
     */
    public void stop() {
        // Only initialized is cleared; started stays true and the availability entry keeps
        // running, and shutdown is the method that also shuts the entry down.
        initialized.set(false);
    }

    /**
     * Shuts down this manager.
     */
    public void shutdown() {
        stop();
        // stop runs first so initialized is false before the entry is shut down; shutdownAll adds
        // nothing beyond this.
        entry.shutdown();
    }

    /**
     * Shuts down everything including the {@code AvailabilityLayer}
     */
    public void shutdownAll() {
        shutdown();
    }

    /**
     * Processes the {@code AdminMessage} sent from the cluster.
     *
     * @param brokerName the name of the broker from which the message is sent
     * @param message the cluster message to process
     */
    public void receiveMessage(String brokerName, AdminMessage message) {
        // Each case casts the message to the type bound to its operation ID, so a message whose
        // class does not match its ID throws a ClassCastException here. Handlers that produce an
        // answer send it back to brokerName tagged with the incoming observer ID so the sender can
        // pair it; a send failure is logged and not rethrown.
        switch (message.getOperationID()) {
            case 117:
                {
                    TransmitDemandMessage demandMessage = (TransmitDemandMessage)message;
                    protocol.handleDemand(brokerName, demandMessage.getTarget(), demandMessage.getTimeout());
                    break;
                }
            case 118:
                {
                    TransmitRequestMessage requestMessage = (TransmitRequestMessage)message;
                    protocol.handleTransmitRequest(brokerName, requestMessage.getTarget(), requestMessage.getDatas());
                    break;
                }
            case 119:
                {
                    TransmitReplyMessage replyMessage = (TransmitReplyMessage)message;
                    AdminMessage result = protocol.handleTransmitReply(brokerName, replyMessage.getTarget(), replyMessage.getMessageIDs(), replyMessage.isSuccess());
                    try {
                        // If the peer sent its reply as a request, the result goes back as a reply
                        // carrying that request's observer ID; otherwise the result is sent to the
                        // same broker as a new request, and no observer ID is copied.
                        if (message.isRequestMessage()) {
                            result.setObserverID(message.getObserverID());
                            entry.sendReplyMessage(MessageWrapper.wrapForServer(result, brokerName));
                        } else {
                            entry.sendRequestMessage(MessageWrapper.wrapForServer(result, brokerName));
                        }
                    } catch (JMSException e) {
                        if (LogUtils.isLoggable(logger, _1003_LEVEL)) {
                            LogUtils.log(
                                    logger,
                                    _1003_LEVEL,
                                    _1003,
                                    brokerName);
                        }
                    }
                    break;
                }
            case 121:
                {
                    TransmitConfirmMessage confirmMessage = (TransmitConfirmMessage)message;
                    protocol.handleTransmitConfirm(brokerName, confirmMessage.getTarget(), confirmMessage.getMessageIDs(), confirmMessage.isSuccess());
                    break;
                }
            case 120:
                {
                    TransmitAskReplyMessage askReplyMessage = (TransmitAskReplyMessage)message;
                    AdminMessage result = protocol.handleTransmitAskReply(brokerName, askReplyMessage.getTarget(), askReplyMessage.getTransmitted());
                    // A null result means there is nothing to answer, so the asking broker gets no
                    // reply.
                    if (result == null)
                        break;
                    result.setObserverID(message.getObserverID());
                    try {
                        entry.sendReplyMessage(MessageWrapper.wrapForServer(result, brokerName));
                    } catch (JMSException e) {
                        if (LogUtils.isLoggable(logger, _1005_LEVEL)) {
                            LogUtils.log(
                                    logger,
                                    _1005_LEVEL,
                                    _1005,
                                    brokerName);
                        }
                    }
                    break;
                }
            case 123:
                {
                    ClusterTargetStatusQueryMessage queryMessage = (ClusterTargetStatusQueryMessage)message;
                    AdminMessage result = protocol.handleClusterTargetStatusQuery(brokerName, queryMessage.getTarget());
                    // Each status query gets one reply attempt, tagged with the query's observer
                    // ID.
                    result.setObserverID(message.getObserverID());
                    try {
                        entry.sendReplyMessage(MessageWrapper.wrapForServer(result, brokerName));
                    } catch (JMSException e) {
                        if (LogUtils.isLoggable(logger, _1004_LEVEL)) {
                            LogUtils.log(
                                    logger,
                                    _1004_LEVEL,
                                    _1004,
                                    brokerName);
                        }
                    }
                    break;
                }
            case 125:
                {
                    BrowseMessageOnClusterMessage requestBrowseMessage = (BrowseMessageOnClusterMessage)message;
                    AdminMessage result = protocol.handleRequestBrowseMessage(brokerName, requestBrowseMessage.getTarget(), requestBrowseMessage.getSelector(), requestBrowseMessage.getMessageID());
                    // As with the ask reply, a null browse result sends nothing back.
                    if (result == null)
                        break;
                    result.setObserverID(message.getObserverID());
                    try {
                        entry.sendReplyMessage(MessageWrapper.wrapForServer(result, brokerName));
                    } catch (JMSException e) {
                        if (LogUtils.isLoggable(logger, _1008_LEVEL)) {
                            LogUtils.log(
                                    logger,
                                    _1008_LEVEL,
                                    _1008,
                                    brokerName);
                        }
                    }
                    break;
                }
            case 124:
                {
                    BrowseQueueOnClusterMessage browseQueueOnClusterMessage = (BrowseQueueOnClusterMessage)message;
                    AdminMessage result = protocol.handleBrowseQueue(brokerName, browseQueueOnClusterMessage.getTarget(), browseQueueOnClusterMessage.getSelector());
                    // A null result for a queue browse likewise sends no reply.
                    if (result == null)
                        break;
                    result.setObserverID(message.getObserverID());
                    try {
                        entry.sendReplyMessage(MessageWrapper.wrapForServer(result, brokerName));
                    } catch (JMSException e) {
                        if (LogUtils.isLoggable(logger, _1009_LEVEL)) {
                            LogUtils.log(
                                    logger,
                                    _1009_LEVEL,
                                    _1009,
                                    brokerName);
                        }
                    }
                    break;
                }
            case 126:
                {
                    TransmitAsyncMessage asyncMessage = (TransmitAsyncMessage)message;
                    protocol.handleAsyncTransmitRequest(brokerName, asyncMessage.getTarget(), asyncMessage.isDemand());
                    break;
                }
            case -81:
                {
                    // Of the subscription operations, only the request (-81) is answered here; no
                    // reply is sent for the status update, shared unsubscribe or info sync cases
                    // below.
                    SubscriptionReplyMessage reply = subscriptionProtocol.handleSubscriptionRequest(brokerName, (SubscriptionRequestMessage)message);
                    reply.setObserverID(message.getObserverID());
                    try {
                        entry.sendReplyMessage(MessageWrapper.wrapForServer(reply, brokerName));
                    } catch (JMSException e) {
                        // the requester runs into its timeout
                    }
                    break;
                }
            case -83:
                subscriptionProtocol.handleSubscriptionStatusUpdate((SubscriptionStatusUpdateMessage)message);
                break;
            case -84:
                subscriptionProtocol.handleSharedSubscriptionUnsubscribe(brokerName, (SharedSubscriptionUnsubscribeMessage)message);
                break;
            case -85:
                subscriptionProtocol.handleSubscriptionInfoSyncCache(brokerName, (SubscriptionInfoSyncCacheMessage)message);
                break;
            // Client ID operations go to the connection protocol, including the empty sync message
            // that start sends from a non-master to the master.
            case -97:
                connectionProtocol.handleClientIdSyncCache(brokerName, (ClientIdSyncCacheMessage)message);
                break;
            case -98:
                connectionProtocol.handleClientIdAddRemove(brokerName, (ClientIdAddRemoveMessage)message);
                break;
            default:
                // Any other operation ID goes to the callback registered for it, which runs while
                // processorMap's lock is held; an ID with no callback is dropped without a log
                // entry.
                final AvailabilityMessageCallback processor;
                synchronized (processorMap) {
                    processor = processorMap.get(message.getOperationID());
                    if (processor != null) {
                        processor.processMessage(brokerName, message, entry);
                    }
                    break;
                }
        }
    }

    /**
     * Reports that some server joined in the cluster.
     *
     * @param serverName the server joined in the cluster
     */
    public void reportJoin(final String serverName) {
        // The hello notice goes only to the joining server and passes false as its last argument,
        // like the reply in reportBoot.
        NotifyServerBootMessage helloMessage = new NotifyServerBootMessage(JMSEngine.getJMSEngine().getBrokerName(), connectionFactoryConfig, false);
        try {
            entry.sendNotifyMessage(MessageWrapper.wrapForServer(helloMessage, serverName));
        } catch (JMSException e) {
            if (LogUtils.isLoggable(logger, _1007_LEVEL)) {
                LogUtils.log(
                        logger,
                        _1007_LEVEL,
                        _1007,
                        helloMessage);
            }
        }
        // Listeners hear of the join even when sending the hello failed and was only logged.
        synchronized (listeners) {
            for (ClusterMembershipListener listener : listeners) {
                listener.reportJoin(serverName);
            }
        }
    }

    /**
     * Only the connection factory config is merged for the standby server; the broker status table
     * is not changed.
     */
    public synchronized void reportBoot(String standbyServerName) {
        if (LogUtils.isLoggable(logger, _2013_LEVEL)) {
            LogUtils.log(
                    logger,
                    _2013_LEVEL,
                    _2013,
                    standbyServerName);
        }
        connectionFactoryConfig.merge(standbyServerName);
    }

    public synchronized void reportBoot(final NotifyServerBootMessage bootMessage) {
        final String brokerName = bootMessage.getSenderServerName();
        // Lock order in the membership reports is this manager's monitor, then brokerStatusMap,
        // then the manager's monitor again inside the synchronized topic helpers, which is
        // reentrant; the listener list lock is taken only after brokerStatusMap is released.
        synchronized (brokerStatusMap) {
            if (LogUtils.isLoggable(logger, _2010_LEVEL)) {
                LogUtils.log(
                        logger,
                        _2010_LEVEL,
                        _2010,
                        brokerName);
            }
            // Recorded before the started check, so getServerStatus reflects a peer's boot even
            // during startup.
            brokerStatusMap.put(brokerName, ServerStatus.BOOTED);
            // This only turns dispatch on for topic subscription managers that already exist for
            // the peer; registerDistributedTopicSubscriptionManager below creates any that are
            // missing.
            setDispatchable(brokerName, true);
        }
        // The transmit protocol is refreshed on every boot report, even before this manager has
        // started.
        protocol.refreshTask();

        // Peers that boot before this manager starts get only their status, dispatch switch and
        // transmit refresh; the listener, config and subscription steps below are skipped for
        // them.
        if (!started.get()) {
            return;
        }
        synchronized (listeners) {
            for (ClusterMembershipListener listener : listeners) {
                listener.reportReady(brokerName);
            }
        }

        // The reply below is built from this same config object after the merge, so it carries the
        // peer's factories along with this broker's own.
        connectionFactoryConfig.merge(bootMessage.getConfig());
        registerDistributedTopicSubscriptionManager(brokerName);
        // Only a notice whose isRequest is true gets an answer, and the answer is built with false
        // as its last argument, like the hello in reportJoin.
        if (bootMessage.isRequest()) {
            AdminMessage reply = new NotifyServerBootMessage(JMSEngine.getJMSEngine().getBrokerName(), connectionFactoryConfig, false);
            // reply to the booted broker, trying twice with a pause between attempts
            for (int i = 0; i < 2; i++) {
                try {
                    entry.sendNotifyMessage(MessageWrapper.wrapForServer(reply, brokerName));
                    return;
                } catch (JMSException e) {
                    try {
                        // Sleeps even after the last failed attempt. Worst case this holds the
                        // monitor for 2 × 5000 ms = 10 s, blocking reportLeaving and other
                        // reportBoot calls. An interrupt restores the thread's interrupt flag and
                        // ends the retries.
                        Thread.sleep(5000);
                    } catch (InterruptedException ignore) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
            }
        }
    }

    /**
     * Reports that some server leaved the cluster.
     *
     * @param serverName the server leaved the cluster
     */
    public synchronized void reportLeaving(String serverName) {
        // Leaving marks the peer NOT_BOOTED and removes its distributed subscription from every
        // topic. reportFailure keeps those subscriptions and only turns their dispatch off, so
        // they still exist when the peer boots again and reportBoot turns dispatch back on.
        synchronized (brokerStatusMap) {
            if (LogUtils.isLoggable(logger, _2011_LEVEL)) {
                LogUtils.log(
                        logger,
                        _2011_LEVEL,
                        _2011,
                        serverName);
            }
            brokerStatusMap.put(serverName, ServerStatus.NOT_BOOTED);
            deregisterDistributedTopicSubscriprionManager(serverName);
        }
        synchronized (listeners) {
            for (ClusterMembershipListener listener : listeners) {
                listener.reportLeave(serverName);
            }
        }
    }

    /**
     * Reports that some server has fallen the cluster.
     *
     * @param serverName the server became fail
     */
    public synchronized void reportFailure(String serverName) {
        synchronized (brokerStatusMap) {
            if (LogUtils.isLoggable(logger, _2012_LEVEL)) {
                LogUtils.log(
                        logger,
                        _2012_LEVEL,
                        _2012,
                        serverName);
            }
            // The status and the dispatch switch change together under the table lock, so a reader
            // holding that lock never sees FAILED while dispatch is still on for this peer's
            // topics.
            brokerStatusMap.put(serverName, ServerStatus.FAILED);
            setDispatchable(serverName, false);
        }
        synchronized (listeners) {
            for (ClusterMembershipListener listener : listeners) {
                listener.reportFailure(serverName);
            }
        }
    }

    /**
     * @see AvailabilityEventListener#reportLeaderChange(String)
     */
    public void reportLeaderChange(String serverName) {
    }

    /**
     * Gets the size of the whole cluster.
     *
     * @return the size of the whole cluster
     */
    public int getWholeClusterSize() {
        // Counts every broker in the table whatever its status, including this broker's own entry
        // and peers that failed or left, since entries are never removed; a three-broker cluster
        // with one failed peer still gives 3.
        return brokerStatusMap.size();
    }

    /**
     * Gets all JMS broker names that this server recognizes.
     *
     * @return a collection of all JMS broker names that this server recognizes
     */
    public Collection<String> getBrokerNames() {
        // Returns the table's live key view, not a copy, so brokers added later show up in it, and
        // removing a name through it would delete that broker's entry from the table.
        return brokerStatusMap.keySet();
    }

    /**
     * Gets the broker status of a specific broker system.
     * <p/>
     * <p>If there is no information about given broker in this manager,
     * this broker is considered as it has not booted yet.</p>
     *
     * @param brokerName the name of the broker to check status
     * @return the broker status
     */
    public ServerStatus getServerStatus(String brokerName) {
        // The table's lock is held only for the lookup; a broker missing from the table, such as
        // one outside this server's clusters, is reported as NOT_BOOTED.
        final ServerStatus status;
        synchronized (brokerStatusMap) {
            status = brokerStatusMap.get(brokerName);
        }
        return status != null ? status : ServerStatus.NOT_BOOTED;
    }

    /**
     * Gets the names of the servers booted now, in a new set the caller may change.
     *
     * @return the names of the booted servers
     */
    public Set<String> getBootedServers() {
        // Filled under the table's lock into a new set, so the result is a snapshot and later
        // status changes do not show in it.
        Set<String> booted = new HashSet<String>();
        synchronized (brokerStatusMap) {
            for (Map.Entry<String, ServerStatus> status : brokerStatusMap.entrySet()) {
                if (status.getValue() == ServerStatus.BOOTED) {
                    booted.add(status.getKey());
                }
            }
        }
        return booted;
    }

    private synchronized void setDispatchable(String brokerName, boolean dispatchable) {
        // Queues are skipped; for each topic, only a subscription manager already held for
        // brokerName is switched, and topics with none for that broker are left alone, so this
        // never creates a subscription.
        for (DestinationManager dm : DestinationUtil.getAllDestinationManagers()) {
            if (dm.isQueue())
                continue;
            TopicManager tm = (TopicManager)dm;
            DistributedTopicSubscriptionManager subscriptionManager = tm.getDistributedTopicSubscriptionManager(brokerName);
            if (subscriptionManager != null) {
                subscriptionManager.setDispatchable(dispatchable);
            }
        }
    }

    /**
     * Unlike setDispatchable, this removes the broker's distributed subscription from each topic,
     * logging each topic before the removal.
     */
    private synchronized void deregisterDistributedTopicSubscriprionManager(String brokerName) {
        for (DestinationManager dm : DestinationUtil.getAllDestinationManagers()) {
            if (dm.isQueue())
                continue;

            if (LogUtils.isLoggable(logger, _1017_LEVEL)) {
                LogUtils.log(
                        logger,
                        _1017_LEVEL,
                        _1017,
                        dm.getDestinationName(),
                        brokerName);
            }
            SubscriptionUtil.removeDistributedTopicSubscription((TopicManager)dm, brokerName);
        }
    }

    private synchronized void registerDistributedTopicSubscriptionManager(String brokerName) {
        for (DestinationManager dm : DestinationUtil.getAllDestinationManagers()) {
            if (dm.isQueue())
                continue;

            try {
                TopicManager tm = (TopicManager)dm;
                // The durable name is the distributed topic prefix followed by the topic name, so
                // a topic named orders gets the prefix then orders. brokerName is not part of it,
                // so the checks below pass brokerName next to the name.
                String durableName = JMSClusterProperties.DISTRIBUTED_TOPIC_SUBSCRIPTION_DURABLE_NAME_PREFIX + dm.getDestinationName();
                // An existing subscription for this broker is reused and only logged, so a peer
                // that failed and booted again keeps the subscription it had; otherwise a new one
                // is added.
                if (SubscriptionUtil.checkDurableSubscription(brokerName, durableName)) {
                    if (LogUtils.isLoggable(logger, _1015_LEVEL)) {
                        LogUtils.log(
                                logger,
                                _1015_LEVEL,
                                _1015,
                                dm.getDestinationName(),
                                brokerName);
                    }
                } else {
                    if (LogUtils.isLoggable(logger, _1016_LEVEL)) {
                        LogUtils.log(
                                logger,
                                _1016_LEVEL,
                                _1016,
                                dm.getDestinationName(),
                                brokerName);
                    }
                    SubscriptionUtil.addDistributedTopicSubscription(brokerName, tm, brokerName, durableName);
                }

                // Runs after both branches, so dispatch is turned on whether the subscription was
                // found or just created. A JMSException from any step is logged and the loop goes
                // on to the next topic.
                tm.getDistributedTopicSubscriptionManager(brokerName).setDispatchable(true);
            } catch (JMSException e) {
                if (LogUtils.isLoggable(logger, _1018_LEVEL)) {
                    LogUtils.log(
                            logger,
                            _1018_LEVEL,
                            _1018,
                            dm.getDestinationName(),
                            brokerName);
                }
            }

        }
    }

    private void initializeStatusMap() {
        // Only clusters whose server list holds this server's own name are read, and clusters
        // without a servers element are skipped. Each listed server whose configuration has a JMS
        // engine enters as NOT_BOOTED; servers without one are left out, so they never count
        // toward getWholeClusterSize.
        DomainType domainType = JMSConfig.getDomainType();
        ClustersType clustersType = domainType.getClusters();
        for (ClusterType clusterType : clustersType.getCluster()) {
            if (clusterType.isSetServers() && clusterType.getServers().getServerName().contains(Server.getInstance().getServerName())) {
                synchronized (brokerStatusMap) {
                    for (String serverName : clusterType.getServers().getServerName()) {
                        ServerType serverType = (ServerType)Utils.read(domainType, QueryFactory.getServer(serverName));
                        if (serverType.isSetJmsEngine()) {
                            brokerStatusMap.put(serverName, ServerStatus.NOT_BOOTED);
                        }
                    }
                    // This broker's name is put after the loop, so if it equals a server name
                    // entered above, that entry's NOT_BOOTED becomes BOOTED; the put repeats once
                    // for each matching cluster with the same value.
                    brokerStatusMap.put(JMSEngine.getJMSEngine().getBrokerName(), ServerStatus.BOOTED);
                }
            }
        }
    }
}
