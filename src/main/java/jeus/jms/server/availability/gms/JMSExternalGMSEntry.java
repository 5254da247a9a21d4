/*
 * Keeps a cache replicated across the cluster and carries admin messages between members over a
 * group membership service. Outgoing messages are serialized into chunks by sendData, and incoming
 * ones arrive in processMessage, are rebuilt, wrapped with the sender's member token and routed
 * through receiveData into handleRequestMessage, which dispatches on the operation ID. A cache
 * write goes through the group leader: the leader takes its own write lock, broadcasts a prepare
 * to every other member, collects their results and broadcasts a commit or abort decision. One
 * semaphore with 1024 permits guards the cache and the prepare area: a reader takes one permit and
 * a writer takes all of them. Membership events are passed to registered listeners on the internal
 * executor, and entries owned by a member that leaves or fails are purged.
 */
package jeus.jms.server.availability.gms;

import java.io.IOException;
import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.availability.management.AvailabilityAgent;
import javax.availability.management.AvailabilityException;
import javax.availability.management.HealthState;
import javax.jms.JMSException;

import jeus.gms.JeusGMS;
import jeus.gms.listener.FailureNotification;
import jeus.gms.listener.FailureSuspectedNotification;
import jeus.gms.listener.FinegrainedMembershipListener;
import jeus.gms.listener.GroupLeadershipNotification;
import jeus.gms.listener.JoinNotification;
import jeus.gms.listener.JoinedAndReadyNotification;
import jeus.gms.listener.MessageListener;
import jeus.gms.listener.MessageNotification;
import jeus.gms.listener.PlannedShutdownNotification;
import jeus.jms.common.JMSBaseEntry;
import jeus.jms.common.message.MessageContainer;
import jeus.jms.common.message.MessageFactory;
import jeus.jms.common.message.admin.AdminMessage;
import jeus.jms.common.util.JMSExceptionFactory;
import jeus.jms.common.util.JMSSyncRequest;
import jeus.jms.common.util.log.LogUtils;
import jeus.jms.server.availability.AvailabilityAgentExtension;
import jeus.jms.server.availability.AvailabilityEntry;
import jeus.jms.server.availability.AvailabilityEventListener;
import jeus.jms.server.availability.AvailabilityMessageCallback;
import jeus.jms.server.availability.CompositeKey;
import jeus.jms.server.availability.JeusMessage_AvailabilityManagement;
import jeus.jms.server.availability.message.AskSyncCacheMessage;
import jeus.jms.server.availability.message.DecideCacheWriteMessage;
import jeus.jms.server.availability.message.InformEntryReadyMessage;
import jeus.jms.server.availability.message.MessageWrapper;
import jeus.jms.server.availability.message.NotifyBrokerBootMessage;
import jeus.jms.server.availability.message.PrepareCacheWriteMessage;
import jeus.jms.server.availability.message.RequestCacheWriteMessage;
import jeus.jms.server.availability.message.Result;
import jeus.jms.server.availability.message.ResultMessage;
import jeus.jms.server.availability.message.SyncCacheMessage;
import jeus.jms.server.cluster.facility.impl.JMSClusterManager;
import jeus.jms.server.cluster.facility.impl.MultiSyncAggregator;
import jeus.jms.server.comm.JMSBroker;
import jeus.jms.server.config.JMSConfig;
import jeus.util.HostInfo;
import jeus.util.ScheduleTask;
import jeus.util.ScheduledExecutor;
import jeus.util.logging.JeusLogger;

/**
 * GMS-based Availability entry to communicate within cluster.
 */
public class JMSExternalGMSEntry extends JMSBaseEntry implements AvailabilityEntry, Runnable,
        FinegrainedMembershipListener, MessageListener {

    private static final JeusLogger logger = LogUtils.getLogger(JMSExternalGMSEntry.class);

    /**
     * Component name passed with every gms.sendMessage call and returned by getComponentName, so
     * sender and receiver must agree on this value for messages to reach this entry.
     */
    static final String COMPONENT = "JMS-GMSAvailabilityAgent";

    /**
     * number of semaphore permits. a reader takes one permit, a writer takes all of them.
     */
    private static final int SEMAPHORES = 1024;
    /**
     * register agent if using external availability agent
     */
    private GMSAvailabilityAgent agent;

    /**
     * this is where ClusterManager registers listener
     */
    private final Set<AvailabilityEventListener> listeners;

    /**
     * this is where another user of availability register custom operationID and callback. if any callback is
     * registered, availability entry does not pass it to the listener.
     */
    private final Map<Byte, AvailabilityMessageCallback> callbackMap;

    /**
     * backing map for cache.
     */
    private final Map<CompositeKey, Serializable> cache = new HashMap<>();

    /**
     * prepare area for the two-phase cache write. prepared portion is locked.
     */
    private final Map<Serializable, Serializable> prepared = new HashMap<>();
    /**
     * The cache read/write operation uses this semaphore. A cache read acquires a single permit, while a cache write
     * (prepare, commit, sync and cleanup) acquires all permits, so that reads wait while a write is in progress.
     */
    private final Semaphore semaphore = new Semaphore(SEMAPHORES);
    /**
     * name of the server who has write lock of cache
     */
    private String writeLockOwner;
    /**
     * used as an error handling. if the decision message for a prepared write does not arrive in time, then the lock
     * is unlocked.
     */
    private ScheduleTask autoReleaseTask;
    /**
     * indicate whether the first sync is done
     */
    private AtomicBoolean firstSyncDone = new AtomicBoolean();
    /**
     * Every send, membership query and leadership check in this class goes through this handle.
     */
    private JeusGMS gms;

    /**
     * The untyped argument is cast to JeusGMS, so any other object fails here with
     * ClassCastException. Listeners go into a LinkedHashSet, so they are notified in registration
     * order and a second registration of the same listener is ignored.
     */
    public JMSExternalGMSEntry(Object gms) {
        super(JMSBroker.getLocalBroker().getRequestManager(), JMSBroker.getInternalSerialExecutor());
        this.gms = (JeusGMS) gms;
        this.listeners = new LinkedHashSet<>();
        this.callbackMap = new HashMap<>();
    }

    @Override
    public void init() throws Exception {
        super.init();

        // Set after super.init(), so any name the base class assigned there is replaced.
        this.name = getClass().getSimpleName();
    }

    /**
     * Requests always arrive wrapped, because processMessage wraps each message with the sender's
     * member token as its destination. Here getDestination therefore names the sender, and every
     * reply is addressed back to it.
     */
    @Override
    public void handleRequestMessage(MessageContainer packet) {

        MessageWrapper message = (MessageWrapper) packet;
        AdminMessage wrapped = message.getWrapped();
        final String server = message.getDestination();

        switch (wrapped.getOperationID()) {
            // A member asks for a full cache snapshot. This case ends with break rather than
            // return, so after the reply is sent the message also reaches the callback or listener
            // dispatch below the switch.
            case -67:
                try {
                    // The reply reuses the request's meta header so the requester's waiting sync
                    // request can match it. readCacheCopy takes one permit, so while a write holds
                    // all permits this waits until that write ends.
                    SyncCacheMessage sync = new SyncCacheMessage(wrapped.getMetaHeader());
                    sync.setCache(readCacheCopy());
                    sendReplyMessage(MessageWrapper.wrapForServer(sync, server));
                } catch (InterruptedException e) {
                    if (logger.isLoggable(JeusMessage_AvailabilityManagement._207_LEVEL)) {
                        logger.log(JeusMessage_AvailabilityManagement._207_LEVEL, JeusMessage_AvailabilityManagement._207, e);
                    }
                } catch (JMSException e) {
                    if (logger.isLoggable(JeusMessage_AvailabilityManagement._207_LEVEL)) {
                        logger.log(JeusMessage_AvailabilityManagement._207_LEVEL, JeusMessage_AvailabilityManagement._207, e);
                    }
                }
                break;

            // Decision phase on a member that accepted a prepare. The permits held here were taken
            // by the prepare handler on another call and are released by this thread, which a
            // Semaphore allows because it has no owner.
            case -66:
                // The write lock was taken by an earlier prepare from the same sender. A decision
                // from any other member is ignored and releases nothing. If the auto-release task
                // already took the lock back, this returns, so permits are never released
                // twice.
                synchronized (this) {
                    if (!server.equals(this.writeLockOwner) || this.autoReleaseTask == null) {
                        // there is no write in-progress, or something went wrong, skip
                        return;
                    }
                    this.autoReleaseTask.cancel();
                    this.autoReleaseTask = null;
                }

                final DecideCacheWriteMessage decide = (DecideCacheWriteMessage) wrapped;

                try {
                    // Commit: the staged value moves into the cache. A null staged value, or no
                    // staged entry at all, removes the key. For example, removeFromCache(s, k)
                    // stages key (null, s, k) with value null, prepared.remove returns null, and
                    // cache.remove deletes it.
                    if (decide.getDecision()) {
                        CompositeKey key = (CompositeKey) decide.getKey();
                        // move from prepare to master cache
                        Serializable value = this.prepared.remove(key);
                        if (value == null) {
                            this.cache.remove(key);
                        } else {
                            this.cache.put(key, value);
                        }

                        if (logger.isLoggable(JeusMessage_AvailabilityManagement._205_LEVEL)) {
                            logger.log(JeusMessage_AvailabilityManagement._205_LEVEL, JeusMessage_AvailabilityManagement._205);
                        }
                    } else {
                        // remove prepared
                        this.prepared.remove(decide.getKey());

                        if (logger.isLoggable(JeusMessage_AvailabilityManagement._206_LEVEL)) {
                            logger.log(JeusMessage_AvailabilityManagement._206_LEVEL, JeusMessage_AvailabilityManagement._206);
                        }
                    }
                } finally {
                    // Runs on both commit and abort, so all 1024 permits taken during prepare are
                    // returned and readers waiting in getFromCache can continue.
                    this.writeLockOwner = null;
                    this.semaphore.release(SEMAPHORES);

                    if (logger.isLoggable(JeusMessage_AvailabilityManagement._202_LEVEL)) {
                        logger.log(JeusMessage_AvailabilityManagement._202_LEVEL, JeusMessage_AvailabilityManagement._202);
                    }
                }

                // Called only after the release above, because dumpCache acquires one permit and
                // would block for good if this thread still held every permit.
                dumpCache();

                return;

            // Prepare phase sent by the leader. An untimed tryAcquire is tried first, and the
            // timed wait is used only when a read or another write holds permits.
            case -65: {
                final PrepareCacheWriteMessage prepare = (PrepareCacheWriteMessage) wrapped;
                try {
                    boolean acquired = this.semaphore.tryAcquire(SEMAPHORES);
                    if (!acquired) {
                        acquired = this.semaphore
                                .tryAcquire(SEMAPHORES, prepare.getTimeout(), TimeUnit.MILLISECONDS);
                    }

                    if (acquired) {
                        if (logger.isLoggable(JeusMessage_AvailabilityManagement._201_LEVEL)) {
                            logger.log(JeusMessage_AvailabilityManagement._201_LEVEL, JeusMessage_AvailabilityManagement._201);
                        }

                        // Recording the sender lets the decision handler ignore decisions from any
                        // member other than the one that locked.
                        this.writeLockOwner = server;
                        // The value stays staged and invisible to readers until a commit decision
                        // moves it into the cache.
                        this.prepared.put(prepare.getKey(), prepare.getValue());

                        // register task and forget
                        this.autoReleaseTask = new ScheduleTask() {
                            @Override
                            public void run() {
                                synchronized (JMSExternalGMSEntry.this) {
                                    // Checked under the entry's monitor, as the decision handler
                                    // does. If a decision already cancelled and cleared this task,
                                    // the run returns without releasing, so permits are never
                                    // released twice.
                                    if (JMSExternalGMSEntry.this.autoReleaseTask != this) {
                                        return;
                                    }
                                    JMSExternalGMSEntry.this.autoReleaseTask = null;
                                }
                                try {
                                    // remove prepared
                                    JMSExternalGMSEntry.this.prepared.remove(prepare.getKey());

                                    JMSExternalGMSEntry.this.writeLockOwner = null;

                                    if (logger.isLoggable(JeusMessage_AvailabilityManagement._202_LEVEL)) {
                                        logger.log(JeusMessage_AvailabilityManagement._202_LEVEL, JeusMessage_AvailabilityManagement._202);
                                    }

                                } finally {
                                    // critical section ended
                                    JMSExternalGMSEntry.this.semaphore.release(SEMAPHORES);
                                }
                            }
                        };
                        // The safety delay is the prepare timeout plus 4,000 ms. With a prepare
                        // timeout of 9,700 ms, the lock is freed and the staged value dropped at
                        // 13,700 ms unless a decision arrives first.
                        ScheduledExecutor.getInstance().schedule(this.autoReleaseTask, prepare.getTimeout()
                                + 4000L);

                        // DONE tells the leader that this member now holds its write lock and has
                        // staged the value. The permits stay held after this method returns.
                        replyCacheWrite(prepare, Result.DONE, server);

                    } else {
                        // FAILED when the permits could not be taken within the prepare timeout.
                        // Nothing is staged and no release task exists in that case.
                        replyCacheWrite(prepare, Result.FAILED, server);
                    }
                } catch (InterruptedException e) {

                    if (logger.isLoggable(JeusMessage_AvailabilityManagement._207_LEVEL)) {
                        logger.log(JeusMessage_AvailabilityManagement._207_LEVEL, JeusMessage_AvailabilityManagement._207, e);
                    }

                    replyCacheWrite(prepare, Result.FAILED, server);
                }
                return;
            }

            case -64:

                // Write request from any member, including the leader itself through addToCache,
                // which always addresses the current group leader.
                final RequestCacheWriteMessage request = (RequestCacheWriteMessage) wrapped;
                // A member that is not the leader answers RETRY. addToCache treats every result
                // other than DONE as a failure.
                if (!isMaster()) {
                    // retry later
                    replyCacheWrite(request, Result.RETRY, server);
                    return;
                }

                // Tracked separately so the finally block releases the permits only if they were
                // actually taken.
                boolean acquired = false;
                try {
                    long timeout = request.getTimeout();
                    // Start time is kept so the time spent waiting for the local lock can be
                    // subtracted from the budget given to the other members.
                    long started = System.currentTimeMillis();

                    acquired = this.semaphore.tryAcquire(SEMAPHORES);
                    if (!acquired) {
                        acquired = this.semaphore.tryAcquire(SEMAPHORES, timeout, TimeUnit.MILLISECONDS);
                    }

                    if (acquired) {
                        if (logger.isLoggable(JeusMessage_AvailabilityManagement._201_LEVEL)) {
                            logger.log(JeusMessage_AvailabilityManagement._201_LEVEL, JeusMessage_AvailabilityManagement._201);
                        }

                        // The leader holds its own write lock for the whole two-phase exchange, so
                        // no local read sees the cache mid-write.
                        this.writeLockOwner = server;

                        // prepare
                        timeout = timeout - (System.currentTimeMillis() - started);
                        // The prepare timeout is the remaining budget. For example, a 10,000 ms
                        // request that waits 300 ms for the lock sends 9,700 ms, and the
                        // aggregator below waits 11,700 ms for replies.
                        PrepareCacheWriteMessage prepare = new PrepareCacheWriteMessage(request.getKey(),
                                request.getValue(), timeout);
                        // Goes to every current member except this one, because
                        // broadcastAndWaitAsyncRequest removes the own token. The leader does not
                        // stage locally; it writes straight into its cache after the decision.
                        MultiSyncAggregator aggregator =
                                broadcastAllAndWaitAsyncRequest(prepare, timeout + 2000L);

                        // If any member did not answer in time, no decision is broadcast. Members
                        // that did prepare then keep their lock until their release task fires.
                        if (!aggregator.replyMissed()) {
                            Collection<MessageContainer> replies = aggregator.getAggregated();
                            boolean decision = true;

                            // A single FAILED vetoes the write. Every other result counts as
                            // agreement.
                            for (MessageContainer msg : replies) {
                                ResultMessage reply = (ResultMessage) msg;
                                if (reply.getResult() == Result.FAILED) {
                                    decision = false;
                                    break;
                                }
                            }

                            // decision
                            DecideCacheWriteMessage commit = new DecideCacheWriteMessage(request.getKey(), decision);
                            // Sent without waiting for acknowledgements, and send failures are
                            // swallowed. A member that misses the decision falls back on its
                            // release task, which drops the staged value.
                            broadcastAllWithoutException(commit);

                            // Applied while the leader still holds all permits. A null value
                            // removes the key, matching the commit path on the other members.
                            if (decision) {
                                Serializable value = request.getValue();
                                CompositeKey key = (CompositeKey) request.getKey();

                                if (value == null) {
                                    this.cache.remove(key);
                                } else {
                                    this.cache.put(key, value);
                                }
                            }

                            // The requester's addToCache succeeds only on this DONE.
                            replyCacheWrite(request, decision ? Result.DONE : Result.FAILED, server);

                        } else {
                            // failed to receive reply
                            replyCacheWrite(request, Result.FAILED, server);
                        }
                    } else {
                        // failed to acquire
                        replyCacheWrite(request, Result.FAILED, server);
                    }
                } catch (InterruptedException e) {
                    if (logger.isLoggable(JeusMessage_AvailabilityManagement._207_LEVEL)) {
                        logger.log(JeusMessage_AvailabilityManagement._207_LEVEL, JeusMessage_AvailabilityManagement._207, e);
                    }
                    // failed to acquire
                    replyCacheWrite(request, Result.FAILED, server);

                } finally {
                    // Runs on every path once the lock was taken, including an exception thrown
                    // during the broadcast, so the leader's lock is always released.
                    if (acquired) {
                        this.writeLockOwner = null;
                        this.semaphore.release(SEMAPHORES);

                        if (logger.isLoggable(JeusMessage_AvailabilityManagement._202_LEVEL)) {
                            logger.log(JeusMessage_AvailabilityManagement._202_LEVEL, JeusMessage_AvailabilityManagement._202);
                        }
                    }
                }

                // After the release, for the same reason as in the decision case.
                dumpCache();
                return;
            // Cache snapshot pushed by the leader when a member joins. Once the first sync has
            // completed, later snapshots are dropped.
            case -68:
                if (this.firstSyncDone.get()) {
                    return;
                }

                SyncCacheMessage sync = (SyncCacheMessage) wrapped;
                // Merges into the local cache under the write lock. See doSyncCache for the
                // partial-failure case.
                doSyncCache(sync.getCache());
                return;

            // Boot notice from a broker.
            case -21:

                // if I am the sender, skip
                if (server.equals(JMSConfig.getServerType().getName())) {
                    // Messages whose sender is this server are not processed.
                    return;
                }

                // Cast to NotifyBrokerBootMessage.
                NotifyBrokerBootMessage notifyBrokerBootMessage = (NotifyBrokerBootMessage) wrapped;

                // notify only active servers
                if (JMSConfig.getActiveServers().contains(server)) {
                    // The report runs later on the internal executor. If the cluster manager is
                    // not initialized by then, the notice is dropped.
                    this.internalExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            if (JMSClusterManager.isInitialized()) {
                                JMSClusterManager.getInstance().reportBoot(notifyBrokerBootMessage);
                            }
                        }
                    });
                }

                /* Standby servers start sync process. */
                if (JMSConfig.getStandbyServers(JMSConfig.getClusterName()).contains(JMSConfig.getServerType().getName())) {
                    // A standby server answers a boot notice by announcing itself ready to the
                    // group.
                    informEntryReady();
                }

                return;

            // Readiness announcement from another member.
            case -20:
                // if I am the sender, skip
                if (server.equals(JMSConfig.getServerType().getName())) {
                    return;
                }

                // Cast to InformEntryReadyMessage.
                InformEntryReadyMessage ready = (InformEntryReadyMessage) wrapped;
                if (logger.isLoggable(JeusMessage_AvailabilityManagement._104_LEVEL)) {
                    logger.log(JeusMessage_AvailabilityManagement._104_LEVEL, JeusMessage_AvailabilityManagement._104, server);
                }

                // Only a request-flagged announcement gets an answer, and the answer carries the
                // flag false, so the exchange ends after one round trip.
                if (ready.isRequest()) {
                    try {
                        String brokerName = JMSBroker.getLocalBroker().getBrokerName();
                        // Falls back to the server name when the broker has no name yet.
                        if (brokerName == null) {
                            brokerName = JMSConfig.getServerType().getName();
                        }
                        sendNotifyMessage(MessageWrapper.wrapForServer(new InformEntryReadyMessage(brokerName,
                                false), server));
                    } catch (JMSException e) {
                        if (logger.isLoggable(JeusMessage_AvailabilityManagement._105_LEVEL)) {
                            logger.log(JeusMessage_AvailabilityManagement._105_LEVEL, JeusMessage_AvailabilityManagement._105, server);
                        }
                    }
                }

                /* Active server should know status of standby servers. */
                if (JMSConfig.getStandbyServers(JMSConfig.getClusterName()).contains(server)) {
                    // The report is skipped while the cluster manager is not initialized.
                    if (JMSClusterManager.isInitialized()) {
                        JMSClusterManager.getInstance().reportBoot(server);
                    }
                }
                return;
        }

        // pass message to user of availability entry
        final AvailabilityMessageCallback callback = this.callbackMap.get(wrapped.getOperationID());
        // A callback registered for the opcode replaces listener delivery completely and runs
        // synchronously on this thread. Otherwise each listener gets the message in its own task
        // on the internal executor. Opcodes with no callback and no listeners are dropped.
        if (callback != null) {
            callback.processMessage(server, wrapped, this);
        } else {
            for (final AvailabilityEventListener listener : this.listeners) {
                // internal executing required
                this.internalExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        listener.receiveMessage(server, wrapped);
                    }
                });
            }
        }
    }

    /**
     * Missing messages are not acted on.
     */
    @Override
    public void handleMissingMessage(MessageContainer packet, JMSException ex) {
    }

    @Override
    public boolean isLessVersion(int major, int minor) {
        return false;
    }

    /**
     * A MessageWrapper supplies both the payload and the target member. A bare AdminMessage is
     * sent with a null target. Any other packet type is rejected, and every send failure is
     * rethrown as a JMSException.
     */
    @Override
    public void sendData(MessageContainer packet) throws JMSException {
        String target = null;
        AdminMessage toBeWritten;

        if (packet instanceof MessageWrapper) {
            toBeWritten = ((MessageWrapper) packet).getWrapped();
            target = ((MessageWrapper) packet).getDestination();
        } else if (packet instanceof AdminMessage) {
            toBeWritten = (AdminMessage) packet;
        } else {
            throw new JMSException("Invalid message packet");
        }

        try {
            if (target == null) {
                if (logger.isLoggable(JeusMessage_AvailabilityManagement._101_LEVEL)) {
                    logger.log(JeusMessage_AvailabilityManagement._101_LEVEL, JeusMessage_AvailabilityManagement._101, toBeWritten);
                }
                // chunkedArrayForWrite serializes the message into chunks. processMessage on the
                // receiving side rebuilds it with MessageFactory.createAdminMessage.
                this.gms.sendMessage(COMPONENT, null, MessageFactory.chunkedArrayForWrite(toBeWritten));

            } else {
                if (logger.isLoggable(JeusMessage_AvailabilityManagement._102_LEVEL)) {
                    logger.log(JeusMessage_AvailabilityManagement._102_LEVEL, JeusMessage_AvailabilityManagement._102, toBeWritten, target);
                }
                this.gms.sendMessage(COMPONENT, target, MessageFactory.chunkedArrayForWrite(toBeWritten));
            }
        } catch (Exception e) {
            throw JMSExceptionFactory.createJMSException(e);
        }
    }

    /**
     * Replies are unwrapped so the base class sees the inner message it registered the waiting
     * request for. Other packets stay wrapped, which handleRequestMessage relies on when it casts
     * to MessageWrapper.
     */
    @Override
    public void receiveData(MessageContainer packet) {
        // handle reply message
        // complete JMSSyncRequest reply message if it is for sync message
        if (packet.isReplyMessage() && packet instanceof MessageWrapper) {
            packet = ((MessageWrapper) packet).getWrapped();
        }

        handleArrivedMessage(packet);
    }

    /**
     * No separate direct path: this is the same as sendData.
     */
    @Override
    public void sendDataDirectly(MessageContainer packet) throws JMSException {
        sendData(packet);
    }

    @Override
    public boolean isRemote() {
        return true;
    }

    /**
     * The listener is registered before the readiness request is sent, so answers from other
     * members that arrive through processMessage are not missed.
     */
    @Override
    public void start() throws Exception {
        this.gms.registerListener(this);

        // At JVM exit the hook thread runs this object's run method, which reads the agent set by
        // setAgent.
        Thread errorReporter =
                new Thread(this, COMPONENT + "-ShutdownErrorReporter");
        errorReporter.setDaemon(true);
        Runtime.getRuntime().addShutdownHook(errorReporter);

        if (logger.isLoggable(JeusMessage_AvailabilityManagement._100_LEVEL)) {
            logger.log(JeusMessage_AvailabilityManagement._100_LEVEL, JeusMessage_AvailabilityManagement._100, this);
        }

        // The request flag true asks every member that receives it to answer with its own
        // readiness.
        sendNotifyMessage(new InformEntryReadyMessage(JMSBroker.getLocalBroker().getBrokerName(), true));
    }

    @Override
    public void prepareShutdown() {
    }

    /**
     * After deregistering, no more messages or membership events reach this entry.
     */
    @Override
    public void shutdown() {
        this.gms.deregisterListener(this);
    }

    @Override
    public void shutdownAll() {
        // Delegates to shutdown.
        shutdown();
    }

    @Override
    public void setAgent(AvailabilityAgent agent) {
        // The agent must be a GMSAvailabilityAgent or the cast fails. It is linked back to this
        // entry so both sides can reach each other.
        this.agent = (GMSAvailabilityAgent) agent;
        this.agent.setAvailabilityEntry(this);
    }

    @Override
    public AvailabilityAgentExtension getAgent() {
        return this.agent;
    }

    @Override
    public void registerAvailabilityEventListener(AvailabilityEventListener listener) {
        // Listeners are notified of messages and membership events in registration order.
        this.listeners.add(listener);
    }

    @Override
    public void registerAvailabilityMessageCallback(byte opcode, AvailabilityMessageCallback callback) {
        // A later registration for the same opcode replaces the earlier callback.
        this.callbackMap.put(opcode, callback);
    }

    /**
     * Sends one wrapped notify message to each member except this one. A failure for one member is
     * swallowed so the remaining members still receive the message.
     */
    @Override
    public void broadcastAllWithoutException(MessageContainer message) {
        Set<String> servers = this.gms.getAllCurrentMembers();
        servers.remove(this.gms.getMemberToken());

        for (String serverName : servers) {
            try {
                sendNotifyMessage(MessageWrapper.wrapForServer((AdminMessage) message, serverName));
            } catch (JMSException ignore) {
            }

        }
    }

    @Override
    public MultiSyncAggregator broadcastAllAndWaitAsyncRequest(MessageContainer message, long timeout) {
        // Covers every current member.
        return broadcastAndWaitAsyncRequest(this.gms.getAllCurrentMembers(), message, timeout);
    }

    @Override
    public MultiSyncAggregator broadcastClusterAndWaitAsyncRequest(MessageContainer message, long timeout) {
        // Covers only the core members.
        return broadcastAndWaitAsyncRequest(this.gms.getCurrentCoreMembers(), message, timeout);
    }

    /**
     * The aggregator expects one reply from each member other than this one. A member whose send
     * fails is reported to the aggregator through handleException in place of a reply. After all
     * sends, waitReply blocks for up to the given timeout.
     */
    private MultiSyncAggregator broadcastAndWaitAsyncRequest(Set<String> servers, MessageContainer message, long timeout) {
        servers.remove(this.gms.getMemberToken());

        MultiSyncAggregator aggregator = new MultiSyncAggregator(servers.size());

        for (String serverName : servers) {
            try {
                registerCallbackRequest(aggregator, message);

                sendRequestMessage(MessageWrapper.wrapForServer((AdminMessage) message, serverName));

            } catch (JMSException e) {
                handleFailedMessage(message, e);
                aggregator.handleException(message, e);
            }
        }
        aggregator.waitReply(timeout);

        return aggregator;
    }

    @Override
    public Set<String> available() {
        // Core members only, the same set used by broadcastClusterAndWaitAsyncRequest.
        return this.gms.getCurrentCoreMembers();
    }

    @Override
    public void addToCache(String scope, Serializable key, Serializable value) throws JMSException {
        // Defaults to a 10,000 ms timeout and no ownership.
        addToCache(scope, key, value, false);
    }

    @Override
    public void addToCache(String scope, Serializable key, Serializable value, boolean ownership) throws JMSException {
        addToCache(scope, key, value, 10000L, TimeUnit.MILLISECONDS,
                ownership);
    }

    @Override
    public void addToCache(String scope, Serializable key, Serializable value, long timeout, TimeUnit timeUnit)
            throws JMSException {
        // Without ownership the entry has no owner, so cleanCache never removes it.
        addToCache(scope, key, value, timeout, timeUnit, false);
    }

    /**
     * With ownership, the key records this member's token, and the entry is purged cluster-wide
     * when this member leaves or fails. The local cache is not written here; it changes when the
     * leader's decision arrives or, on the leader, inside the request handler. The wait is the
     * timeout plus 4,000 ms, so the default 10,000 ms waits up to 14,000 ms. A missing reply, or
     * any result other than DONE, throws.
     */
    @Override
    public void addToCache(String scope, Serializable key, Serializable value, long timeout, TimeUnit timeUnit,
            boolean ownership) throws JMSException {
        String master = this.gms.getGroupLeader();
        CompositeKey ck = new CompositeKey(ownership ? this.gms.getMemberToken() : null, scope, key);
        RequestCacheWriteMessage request = new RequestCacheWriteMessage(ck, value, timeUnit.toMillis(timeout));
        JMSSyncRequest sync = this.sendSyncRequest(MessageWrapper.wrapForServer(request, master));
        ResultMessage reply = (ResultMessage) sync.waitReply(timeUnit.toMillis(timeout)
                + 4000L);
        if (reply == null || reply.getResult() != Result.DONE) {
            throw new JMSException("Cache write failed.");
        }

        dumpCache();
    }

    @Override
    public Serializable getFromCache(String scope, Serializable key) throws JMSException {
        // Defaults to a 10,000 ms timeout.
        return getFromCache(scope, key, 10000L, TimeUnit.MILLISECONDS);
    }

    /**
     * A non-leader first pulls a snapshot from the leader, so its first read does not return an
     * empty cache. The read then takes one permit, waiting up to the timeout while a write holds
     * all permits, and throws "Cache read timeout." if none is obtained.
     */
    @Override
    public Serializable getFromCache(String scope, Serializable key, long timeout, TimeUnit timeUnit)
            throws JMSException {

        /* The first sync is done if this is master. */
        doFirstSync();

        // Tracked so that an interrupt or a timeout never releases a permit that was not taken.
        boolean acquired = false;
        try {
            // read cache will wait if sync write is in progress
            acquired = this.semaphore.tryAcquire();
            if (!acquired) {
                acquired = this.semaphore.tryAcquire(timeout, timeUnit);
            }

            if (!acquired) {
                throw new JMSException("Cache read timeout.");
            }

            if (logger.isLoggable(JeusMessage_AvailabilityManagement._203_LEVEL)) {
                logger.log(JeusMessage_AvailabilityManagement._203_LEVEL, JeusMessage_AvailabilityManagement._203);
            }

            // The lookup key is built from scope and key only.
            return this.cache.get(new CompositeKey(scope, key));
        } catch (InterruptedException e) {
            e.printStackTrace();
            throw JMSExceptionFactory.createJMSException(e);
        } finally {
            if (acquired) {
                this.semaphore.release();
                if (logger.isLoggable(JeusMessage_AvailabilityManagement._204_LEVEL)) {
                    logger.log(JeusMessage_AvailabilityManagement._204_LEVEL, JeusMessage_AvailabilityManagement._204);
                }
            }
        }
    }

    @Override
    public Map<Serializable, Serializable> getAllFromCache(String scope) throws JMSException {
        // Defaults to a 10,000 ms timeout.
        return getAllFromCache(scope, 10000L, TimeUnit.MILLISECONDS);
    }

    /**
     * Same first-sync and single-permit protocol as getFromCache.
     */
    @Override
    public Map<Serializable, Serializable> getAllFromCache(String scope, long timeout, TimeUnit timeUnit)
            throws JMSException {

        /* The first sync is done if this is master. */
        doFirstSync();

        boolean acquired = false;
        try {
            // read cache will wait if sync write is in progress
            acquired = this.semaphore.tryAcquire();
            if (!acquired) {
                acquired = this.semaphore.tryAcquire(timeout, timeUnit);
            }

            if (!acquired) {
                throw new JMSException("Cache read timeout.");
            }

            if (logger.isLoggable(JeusMessage_AvailabilityManagement._203_LEVEL)) {
                logger.log(JeusMessage_AvailabilityManagement._203_LEVEL, JeusMessage_AvailabilityManagement._203);
            }

            // A fresh map is returned, so later cache writes do not show through it.
            Map<Serializable, Serializable> result = new HashMap<>();
            for (Map.Entry<CompositeKey, Serializable> entry : this.cache.entrySet()) {
                // Entries are matched by scope, and the result is keyed by the caller's key
                // without the owner and scope parts.
                if (entry.getKey().getScope().equals(scope)) {
                    result.put(entry.getKey().getKey(), entry.getValue());
                }
            }

            return result;
        } catch (InterruptedException e) {
            throw JMSExceptionFactory.createJMSException(e);
        } finally {
            if (acquired) {
                this.semaphore.release();
                if (logger.isLoggable(JeusMessage_AvailabilityManagement._204_LEVEL))
                    logger.log(JeusMessage_AvailabilityManagement._204_LEVEL, JeusMessage_AvailabilityManagement._204);
            }
        }
    }

    @Override
    public void removeFromCache(String scope, Serializable key) throws JMSException {
        // Defaults to a 10,000 ms timeout.
        removeFromCache(scope, key, 10000L, TimeUnit.MILLISECONDS);
    }

    @Override
    public void removeFromCache(String scope, Serializable key, long timeout, TimeUnit timeUnit) throws JMSException {
        // Removal is a replicated write of a null value, which every commit path turns into a key
        // removal.
        addToCache(scope, key, null, timeout, timeUnit, false);
    }

    /**
     * Runs later on the internal executor and takes all permits with an untimed acquire, so it
     * waits until current reads and writes finish. Entries with a null owner never match the
     * member name. If the thread is interrupted while waiting, nothing is removed.
     */
    private void cleanCache(final String serverName) {
        this.internalExecutor.execute(new Runnable() {
            @Override
            public void run() {
                boolean acquired = false;
                try {
                    JMSExternalGMSEntry.this.semaphore.acquire(SEMAPHORES);
                    acquired = true;

                    if (logger.isLoggable(JeusMessage_AvailabilityManagement._201_LEVEL)) {
                        logger.log(JeusMessage_AvailabilityManagement._201_LEVEL, JeusMessage_AvailabilityManagement._201);
                    }

                    Iterator<Map.Entry<CompositeKey, Serializable>> iterator = JMSExternalGMSEntry.this.cache.entrySet().iterator();
                    while (iterator.hasNext()) {
                        Map.Entry<CompositeKey, Serializable> entry = iterator.next();
                        if (serverName.equals(entry.getKey().getOwner())) {
                            iterator.remove();
                        }
                    }
                } catch (InterruptedException ignore) {
                } finally {
                    if (acquired) {
                        JMSExternalGMSEntry.this.semaphore.release(SEMAPHORES);

                        if (logger.isLoggable(JeusMessage_AvailabilityManagement._202_LEVEL)) {
                            logger.log(JeusMessage_AvailabilityManagement._202_LEVEL, JeusMessage_AvailabilityManagement._202);
                        }
                    }
                }
            }
        });
    }

    /**
     * Takes a single permit, so it must not be called while this thread holds all permits. Each
     * entry becomes one "Scope, Owner, Key, Value" line, with lines joined by newlines. The text
     * is built even when the log level is disabled.
     */
    private void dumpCache() {
        boolean acquired = false;
        try {
            this.semaphore.acquire();
            acquired = true;
            StringBuilder sb = new StringBuilder();
            Iterator<Map.Entry<CompositeKey, Serializable>> iterator = this.cache.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<CompositeKey, Serializable> entry = iterator.next();
                CompositeKey key = entry.getKey();
                sb.append("Scope: ").append(key.getScope());
                sb.append(", Owner: ").append(key.getOwner());
                sb.append(", Key: ").append(key.getKey());
                sb.append(", Value: ").append(entry.getValue());

                if (iterator.hasNext()) {
                    sb.append("\n");
                }
            }

            if (logger.isLoggable(JeusMessage_AvailabilityManagement._208_LEVEL)) {
                logger.log(JeusMessage_AvailabilityManagement._208_LEVEL, JeusMessage_AvailabilityManagement._208, sb.toString());
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            if (acquired) {
                this.semaphore.release();
            }
        }
    }

    /**
     * Body of the shutdown hook. An error report is sent only when a container controller exists
     * and reports HEALTHY. AvailabilityException is swallowed so the hook ends quietly.
     */
    @Override
    public void run() {
        try {
            if (this.agent.getContainerController() != null) {
                HealthState healthState = this.agent.getContainerController().checkHealth();
                if (healthState == HealthState.HEALTHY) {
                    this.agent.sendErrorReport();
                }
            }
        } catch (AvailabilityException ignore) {
        }
    }

    public String getComponentName() {
        return COMPONENT;
    }

    /**
     * Always true. The boot and readiness handlers also skip messages whose sender is this server.
     */
    public boolean ignoreLoopback() {
        return true;
    }

    public void processFailureSuspected(FailureSuspectedNotification notification) {
        // do nothing now
    }

    public void processJoinedAndReady(JoinedAndReadyNotification notification) {
        // do nothing now
    }

    /**
     * Each listener learns the new leader's token in its own executor task.
     */
    public void processGroupLeadership(GroupLeadershipNotification notification) {
        for (final AvailabilityEventListener listener : this.listeners) {
            // internal executing required
            this.internalExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    listener.reportLeaderChange(notification.getMemberToken());
                }
            });
        }
    }

    /**
     * The joining member first gets a readiness request from this member. If this member is the
     * leader, it also pushes a full snapshot, which the joiner applies as a sync only if its first
     * sync is not done yet.
     */
    public void processJoin(JoinNotification notification) {
        final String server = notification.getMemberToken();

        if (logger.isLoggable(JeusMessage_AvailabilityManagement._108_LEVEL)) {
            logger.log(JeusMessage_AvailabilityManagement._108_LEVEL, JeusMessage_AvailabilityManagement._108, server);
        }

        // first inform current status
        try {
            // Falls back to the server name when the broker has no name yet.
            String brokerName = JMSBroker.getLocalBroker().getBrokerName();
            if (brokerName == null) {
                brokerName = JMSConfig.getServerType().getName();
            }
            sendNotifyMessage(MessageWrapper.wrapForServer(new InformEntryReadyMessage(brokerName, true),
                    server));
        } catch (JMSException ignore) {
        }

        if (isMaster()) {
            // send sync cache message
            try {
                // Built without a meta header, because this is a notification rather than a reply,
                // and it arrives at the joiner under the snapshot opcode.
                SyncCacheMessage sync = new SyncCacheMessage(readCacheCopy());
                sendNotifyMessage(MessageWrapper.wrapForServer(sync, server));
            } catch (InterruptedException e) {
                if (logger.isLoggable(JeusMessage_AvailabilityManagement._207_LEVEL)) {
                    logger.log(JeusMessage_AvailabilityManagement._207_LEVEL, JeusMessage_AvailabilityManagement._207, e);
                }
            } catch (JMSException e) {
                if (logger.isLoggable(JeusMessage_AvailabilityManagement._207_LEVEL)) {
                    logger.log(JeusMessage_AvailabilityManagement._207_LEVEL, JeusMessage_AvailabilityManagement._207, e);
                }
            }
        }

        // Listeners hear of the join after the status and snapshot messages have been sent.
        for (final AvailabilityEventListener listener : this.listeners) {
            // internal executing required
            this.internalExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    listener.reportJoin(notification.getMemberToken());
                }
            });
        }
    }

    /**
     * Entries owned by the departing member are purged asynchronously, and listeners are notified
     * in separate tasks, so the two may run in either order.
     */
    public void processPlannedShutdown(PlannedShutdownNotification notification) {
        if (logger.isLoggable(JeusMessage_AvailabilityManagement._109_LEVEL)) {
            logger.log(JeusMessage_AvailabilityManagement._109_LEVEL, JeusMessage_AvailabilityManagement._109,
                    notification.getMemberToken());
        }

        cleanCache(notification.getMemberToken());
        for (final AvailabilityEventListener listener : this.listeners) {
            // internal executing required
            this.internalExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    listener.reportLeaving(notification.getMemberToken());
                }
            });
        }
    }

    /**
     * Handled like a planned shutdown. Listener exceptions are printed inside each task so they do
     * not escape into the executor.
     */
    public void processFailure(final FailureNotification notification) {
        if (logger.isLoggable(JeusMessage_AvailabilityManagement._110_LEVEL)) {
            logger.log(JeusMessage_AvailabilityManagement._110_LEVEL, JeusMessage_AvailabilityManagement._110,
                    notification.getMemberToken());
        }

        cleanCache(notification.getMemberToken());
        for (final AvailabilityEventListener listener : this.listeners) {
            // internal executing required
            this.internalExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        listener.reportFailure(notification.getMemberToken());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Rebuilds the AdminMessage from the received bytes and wraps it with the sender's token,
     * which later handlers read back through getDestination. A message that cannot be deserialized
     * is logged and dropped.
     */
    public void processMessage(final MessageNotification notification) {
        try {
            AdminMessage received = MessageFactory.createAdminMessage(notification.getMessage());
            if (logger.isLoggable(JeusMessage_AvailabilityManagement._103_LEVEL)) {
                logger.log(JeusMessage_AvailabilityManagement._103_LEVEL, JeusMessage_AvailabilityManagement._103, received,
                        notification.getMemberToken());
            }
            receiveData(MessageWrapper.wrapForServer(received, notification.getMemberToken()));
        } catch (IOException e) {
            if (logger.isLoggable(JeusMessage_AvailabilityManagement._107_LEVEL)) {
                logger.log(JeusMessage_AvailabilityManagement._107_LEVEL, JeusMessage_AvailabilityManagement._107, e);
            }
        }
    }

    public boolean isMaster() {
        // Leadership is read from GMS on every call, so the result can change between two calls.
        return this.gms.isGroupLeader();
    }

    public String getMaster() {
        return this.gms.getGroupLeader();
    }

    /**
     * The reply carries the request's meta header so the requester's waiting sync request can
     * complete. A send failure is only logged, and the requester then runs into its own timeout.
     */
    private void replyCacheWrite(MessageContainer requestMessage, Result result, String serverName) {

        ResultMessage reply = new ResultMessage(requestMessage.getMetaHeader());
        reply.setResult(result);

        try {
            sendReplyMessage(MessageWrapper.wrapForServer(reply, serverName));
        } catch (JMSException e) {
            if (logger.isLoggable(JeusMessage_AvailabilityManagement._207_LEVEL)) {
                logger.log(JeusMessage_AvailabilityManagement._207_LEVEL, JeusMessage_AvailabilityManagement._207, e);
            }
        }
    }

    /**
     * Takes one permit with an interruptible, untimed acquire. The copy is keyed by CompositeKey
     * values typed as Serializable, which doSyncCache casts back.
     */
    private Map<Serializable, Serializable> readCacheCopy() throws InterruptedException {
        this.semaphore.acquire();

        if (logger.isLoggable(JeusMessage_AvailabilityManagement._203_LEVEL)) {
            logger.log(JeusMessage_AvailabilityManagement._203_LEVEL, JeusMessage_AvailabilityManagement._203);
        }

        Map<Serializable, Serializable> copy;
        try {
            copy = new HashMap<>();
            for (Map.Entry<CompositeKey, Serializable> entry : this.cache.entrySet()) {
                copy.put(entry.getKey(), entry.getValue());
            }
        } finally {
            this.semaphore.release();
            if (logger.isLoggable(JeusMessage_AvailabilityManagement._204_LEVEL)) {
                logger.log(JeusMessage_AvailabilityManagement._204_LEVEL, JeusMessage_AvailabilityManagement._204);
            }
        }

        return copy;
    }

    /**
     * Merges a snapshot into the local cache under the write lock, waiting up to 5,000 ms for it.
     * Keys that exist locally but not in the snapshot are kept. If the lock is not obtained,
     * nothing is merged and the first-sync flag stays false, so the next read asks the leader
     * again.
     */
    private void doSyncCache(Map<Serializable, Serializable> received) {
        boolean acquired = false;
        try {
            acquired = this.semaphore.tryAcquire(SEMAPHORES);
            if (!acquired) {
                acquired = this.semaphore.tryAcquire(SEMAPHORES, 5000L,
                        TimeUnit.MILLISECONDS);
            }

            if (acquired) {
                if (logger.isLoggable(JeusMessage_AvailabilityManagement._201_LEVEL)) {
                    logger.log(JeusMessage_AvailabilityManagement._201_LEVEL, JeusMessage_AvailabilityManagement._201);
                }

                for (Map.Entry<Serializable, Serializable> entry : received.entrySet()) {
                    this.cache.put((CompositeKey) entry.getKey(), entry.getValue());
                }

                if (logger.isLoggable(JeusMessage_AvailabilityManagement._200_LEVEL)) {
                    logger.log(JeusMessage_AvailabilityManagement._200_LEVEL, JeusMessage_AvailabilityManagement._200);
                }

                // Set only after a successful merge, which is what makes later pushed snapshots be
                // ignored.
                this.firstSyncDone.compareAndSet(false, true);
            }
        } catch (InterruptedException e) {
            if (logger.isLoggable(JeusMessage_AvailabilityManagement._207_LEVEL)) {
                logger.log(JeusMessage_AvailabilityManagement._207_LEVEL, JeusMessage_AvailabilityManagement._207, e);
            }
        } finally {
            if (acquired) {
                this.semaphore.release(SEMAPHORES);
                if (logger.isLoggable(JeusMessage_AvailabilityManagement._202_LEVEL)) {
                    logger.log(JeusMessage_AvailabilityManagement._202_LEVEL, JeusMessage_AvailabilityManagement._202);
                }
            }
        }

        // Runs after the release, because it needs a free permit.
        dumpCache();
    }

    private void doFirstSync() throws JMSException {
        // Once the flag is set, reads skip all network traffic.
        if (!this.firstSyncDone.get()) {
            // The leader's cache is the reference copy, so it marks itself synced without any
            // exchange.
            if (isMaster()) {
                /* If this is master, it can pass the first sync without synchronization. */
                this.firstSyncDone.compareAndSet(false, true);
            } else {
                /* If this is not master, it must ask the master to sync the cache. */
                AskSyncCacheMessage ask = new AskSyncCacheMessage();
                // The leader answers this request with a snapshot. The wait is limited to 5,000
                // ms.
                SyncCacheMessage sync =
                        (SyncCacheMessage) sendAndWaitSyncRequest(MessageWrapper.wrapForServer(ask, getMaster()),
                                5000L, false);
                doSyncCache(sync.getCache());
            }
        }
    }

    /**
     * Announces readiness with the request flag false, so members that receive it do not answer. A
     * send failure is ignored.
     */
    @Override
    public void informEntryReady() {
        try {
            sendNotifyMessage(new InformEntryReadyMessage(JMSBroker.getLocalBroker().getBrokerName(), false));
        } catch (JMSException ignore) {
        }
    }

    @Override
    public HostInfo getHostInfo(String serverName) {
        // Host details come straight from the GMS membership data.
        return this.gms.getHostInfo(serverName);
    }

}
