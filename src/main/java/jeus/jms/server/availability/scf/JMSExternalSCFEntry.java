package jeus.jms.server.availability.scf;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static jeus.jms.server.availability.JeusMessage_JMSAvailabilityManagement.*;

import java.io.IOException;
import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.availability.management.AvailabilityAgent;
import javax.availability.management.AvailabilityException;
import javax.availability.management.HealthState;
import javax.jms.JMSException;

import jeus.jms.common.JMSRequestableBaseEntry;
import jeus.jms.common.message.MessageContainer;
import jeus.jms.common.message.MessageFactory;
import jeus.jms.common.message.admin.AdminMessage;
import jeus.jms.common.util.JMSExceptionFactory;
import jeus.jms.common.util.JMSSyncRequest;
import jeus.jms.common.util.log.JeusMessage_JMS;
import jeus.jms.common.util.log.JeusMessage_JMSText;
import jeus.jms.server.JMSEngine;
import jeus.jms.server.availability.AvailabilityAgentExtension;
import jeus.jms.server.availability.AvailabilityEntry;
import jeus.jms.server.availability.AvailabilityEventListener;
import jeus.jms.server.availability.AvailabilityMessageCallback;
import jeus.jms.server.availability.CompositeKey;
import jeus.jms.server.availability.message.AskSyncCacheMessage;
import jeus.jms.server.availability.message.DecideCacheWriteMessage;
import jeus.jms.server.availability.message.InformEntryReadyMessage;
import jeus.jms.server.availability.message.MessageWrapper;
import jeus.jms.server.availability.message.NotifyServerBootMessage;
import jeus.jms.server.availability.message.PrepareCacheWriteMessage;
import jeus.jms.server.availability.message.RequestCacheWriteMessage;
import jeus.jms.server.availability.message.Result;
import jeus.jms.server.availability.message.ResultMessage;
import jeus.jms.server.availability.message.SyncCacheMessage;
import jeus.jms.server.cluster.JMSClusterProperties;
import jeus.jms.server.cluster.facility.impl.JMSClusterManager;
import jeus.jms.server.cluster.facility.impl.MultiSyncAggregator;
import jeus.jms.server.config.JMSConfig;
import jeus.jms.server.manager.ThreadExecuteManager;
import jeus.net.SocketID;
import jeus.scf.MemberInfo;
import jeus.scf.SCFContext;
import jeus.scf.UserMessage;
import jeus.scf.event.Fail;
import jeus.scf.event.Join;
import jeus.scf.event.LeaderChange;
import jeus.scf.event.Leave;
import jeus.scf.event.Update;
import jeus.scf.listener.FinegrainedMembershipListener;
import jeus.scf.listener.MessageListener;
import jeus.util.HostInfo;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessageBundles;
import jeus.util.pool.ScheduleTask;
import jeus.util.pool.ScheduledExecutor;

/**
 * This class handles cache synchronization.
 *
 */
public class JMSExternalSCFEntry extends JMSRequestableBaseEntry implements AvailabilityEntry, Runnable,
    FinegrainedMembershipListener, MessageListener {
    private static final JeusLogger logger = JeusLogger.getLogger(JMSExternalSCFEntry.class);
    private static final String COMPONENT = "JMS-SCFAvailabilityAgent";
    private static final String ERROR_REPORTER = COMPONENT + "-ShutdownErrorReporter";
    private static final String SCOPE = JeusMessageBundles.getMessage(JeusMessage_JMSText._38011);
    private static final String OWNER = JeusMessageBundles.getMessage(JeusMessage_JMSText._38012);
    private static final String KEY = JeusMessageBundles.getMessage(JeusMessage_JMSText._38013);
    private static final String VALUE = JeusMessageBundles.getMessage(JeusMessage_JMSText._38014);
    /**
     * Upper bound of concurrent cache readers. A read takes one permit and a write takes all of
     * them, so this one semaphore works as a read/write lock.
     */
    private static final int SEMAPHORES = 1024;
    private SCFAvailabilityAgent agent;
    private final Set<AvailabilityEventListener> listeners;
    private final Map<Byte, AvailabilityMessageCallback> callbackMap;
    /**
     * Plain HashMap guarded only by the semaphore. Reads hold at least one permit; changes hold
     * all SEMAPHORES permits.
     */
    private final Map<CompositeKey, Serializable> cache = new HashMap<>();
    /**
     * Values staged by a prepare while they wait for the decision. Only touched while all permits
     * are held.
     */
    private final Map<Serializable, Serializable> prepared = new HashMap<>();
    private final Semaphore semaphore = new Semaphore(SEMAPHORES);
    /**
     * Server whose decision may end the current write. On the master this is the requester; on
     * other members it is the master. Null when no write is in progress.
     */
    private String writeLockOwner;
    /**
     * At most one exists at a time, because a prepare holds every permit until a decision or this
     * task frees them.
     */
    private ScheduleTask autoReleaseTask;
    /**
     * Set once the cache has been merged from the master, or at once on the master itself. While
     * it is false, reads sync first.
     */
    private final AtomicBoolean firstSyncDone = new AtomicBoolean();
    private final SCFContext scfContext;

    JMSExternalSCFEntry(Object context) {
        super(JMSEngine.getJMSEngine().getRequestManager(), ThreadExecuteManager.getInternalSerialExecutor());
        // The context must be an SCFContext; any other type fails here with ClassCastException.
        this.scfContext = (SCFContext) context;
        listeners = new LinkedHashSet<>();
        callbackMap = new HashMap<>();
    }

    /**
     * initialization of external SCF entry
     * @throws Exception if error occurred
     */
    @Override
    public void init() throws Exception {
        super.init();
        name = this.getClass().getSimpleName();
    }

    /**
     * handles request message
     * @param packet message
     */
    @Override
    public void handleRequestMessage(MessageContainer packet) {
        // Requests keep their MessageWrapper (see receiveData). onMessage stores the sender's name
        // as the destination, so server here is the sender.
        MessageWrapper message = (MessageWrapper) packet;
        AdminMessage wrapped = message.getWrapped();
        final String server = message.getDestination();

        switch(wrapped.getOperationID()) {
            case -64:
                handleRequestCacheWrite(server, (RequestCacheWriteMessage) wrapped);
                break;
            case -65:
                handlePrepareCacheWrite(server, (PrepareCacheWriteMessage) wrapped);
                break;
            case -66:
                handleDecideCacheWrite(server, (DecideCacheWriteMessage) wrapped);
                break;
            case -21:
                handleNotifyServerBoot(server, (NotifyServerBootMessage) wrapped);
                break;
            case -20:
                handleInformEntryReady(server, (InformEntryReadyMessage) wrapped);
                break;
            case -68:
                handleSyncCache((SyncCacheMessage) wrapped);
                break;
            case -67:
                handleAskSyncCache(server, wrapped);
                break;
            default:
                // A callback registered for the opcode replaces delivery to listeners. Otherwise
                // each listener gets the message on internalExecutor, in registration order.
                AvailabilityMessageCallback callback = callbackMap.get(wrapped.getOperationID());
                //call callback operation instead of invoking listener.
                if (callback != null) {
                    callback.processMessage(server, wrapped, this);
                } else {
                    for (final AvailabilityEventListener listener : listeners) {
                        internalExecutor.execute(new Runnable() {
                            @Override
                            public void run() {
                                listener.receiveMessage(server, wrapped);
                            }
                        });
                    }
                }
        }
    }

    /**
     * Readiness handshake: a request is answered with a non-request sent only to the sender. Each
     * pair of servers thus learns of the other without replying back and forth.
     */
    private void handleInformEntryReady(final String server, InformEntryReadyMessage message) {
        // This server's own broadcasts are ignored.
        if (server.equals(JMSConfig.getServerName())) {
            return;
        }

        if (logger.isLoggable(_104_LEVEL)) {
            logger.log(_104_LEVEL, _104, server);
        }

        if (message.isRequest()) {
            try {
                sendNotifyMessage(MessageWrapper.wrapForServer(
                        new InformEntryReadyMessage(JMSConfig.getServerName(), false), server));
            } catch (JMSException e) {
                if (logger.isLoggable(_105_LEVEL)) {
                    logger.log(_105_LEVEL, _105, server);
                }
            }
        }

        // The boot of a standby server is reported only once the cluster manager has been
        // initialized.
        if (JMSConfig.getStandbyServers(JMSConfig.getClusterName()).contains(server) &&
            JMSClusterManager.isInitialized()) {
            JMSEngine.getJMSClusterManager().reportBoot(server);
        }
    }

    private void handleNotifyServerBoot(final String server, final NotifyServerBootMessage message) {
        if (server.equals(JMSConfig.getServerName())) {
            return;
        }
        // The boot of an active server is reported asynchronously, so this handler does not wait
        // on the cluster manager.
        if (JMSConfig.getActiveServers().contains(server)) {
            internalExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    if (JMSClusterManager.isInitialized()) {
                        JMSEngine.getJMSClusterManager().reportBoot(message);
                    }
                }
            });
        }

        if (JMSConfig.getStandbyServers(JMSConfig.getClusterName()).contains(JMSConfig.getServerType().getName())) {
            informEntryReady();
        }
    }

    /**
     * Master side of the two-phase cache write. The master locks its own cache, asks every other
     * alive member to prepare, and broadcasts commit only if none answered FAILED. It then applies
     * the change locally and answers the requester. A member that is not the master answers RETRY,
     * which addToCache turns into an exception.
     */
    private void handleRequestCacheWrite(String server, RequestCacheWriteMessage message) {
        //ignore if this node is not the master node.
        if (!isMaster()) {
            replyCacheWrite(message, Result.RETRY, server);
            return;
        }

        boolean locked = false;
        try {
            // Untimed attempt first; the timed wait runs only when permits are busy. A timeout of
            // zero or less fails at once.
            long timeout = message.getTimeout();
            long started = System.currentTimeMillis();

            //Updating the cache should also be done exclusively.
            //So, acquire all semaphores here. See getFromCache.
            if (semaphore.tryAcquire(SEMAPHORES) ||
                semaphore.tryAcquire(SEMAPHORES, timeout, TimeUnit.MILLISECONDS)) {
                locked = true;
                if (logger.isLoggable(_201_LEVEL)) {
                    logger.log(_201_LEVEL, _201);
                }

                writeLockOwner = server;

                //Reduce timeout remained.
                long remained = timeout - (System.currentTimeMillis() - started);
                PrepareCacheWriteMessage prepare =
                    new PrepareCacheWriteMessage(message.getKey(), message.getValue(), remained);

                //Prepare cache rewrite across the cluster.
                //Maximum timeout is the remained phase timeout + 2000 ms.
                MultiSyncAggregator aggregator = broadcastAllAndWaitAsyncRequest(prepare, remained + 2000L);

                // When a reply is missing, no decision is broadcast. Members that did prepare keep
                // their lock until their auto-release fires.
                if (!aggregator.replyMissed()) {
                    Collection<MessageContainer> replies = aggregator.getAggregated();

                    //Commit only if no member failed to prepare.
                    boolean decision = true;
                    for (MessageContainer msg : replies) {
                        ResultMessage reply = (ResultMessage) msg;
                        if (reply.getResult() == Result.FAILED) {
                            //Abort.
                            decision = false;
                            break;
                        }
                    }

                    //Final decision(commit/rollback)
                    DecideCacheWriteMessage commit =
                        new DecideCacheWriteMessage(message.getKey(), decision);

                    // The decision goes out before the master changes its own cache. The master
                    // still holds all permits, so no local read sees the new value before the
                    // members are told.
                    broadcastAllWithoutException(commit);

                    Serializable value = message.getValue();
                    CompositeKey key = (CompositeKey) message.getKey();
                    if (decision) {
                        // A null value means removal; removeFromCache relies on this.
                        if (value == null) {
                            cache.remove(key);
                        } else {
                            cache.put(key, value);
                        }
                    }
                    //Finally, reply to requestor.
                    replyCacheWrite(message, decision ? Result.DONE : Result.FAILED, server);
                } else {
                    replyCacheWrite(message, Result.FAILED, server);
                }
            } else {
                replyCacheWrite(message, Result.FAILED, server);
            }
        } catch (InterruptedException e) {
            if (logger.isLoggable(_207_LEVEL)) {
                logger.log(_207_LEVEL, _207, e);
            }
            replyCacheWrite(message, Result.FAILED, server);
        } finally {
            // Releases only what was acquired. Releasing after a failed try would push the permit
            // count above SEMAPHORES.
            if (locked) {
                writeLockOwner = null;
                semaphore.release(SEMAPHORES);
                //Release all semaphores for further request.
                if (logger.isLoggable(_202_LEVEL)) {
                    logger.log(_202_LEVEL, _202);
                }
            }
        }
        // Called after the finally, so the permits are already released; see dumpCache.
        dumpCache();
    }

    /**
     * Member side of the first phase. The whole local cache is locked for the master and stays
     * locked after replying DONE. It is freed by handleDecideCacheWrite or by the auto-release
     * task.
     */
    private void handlePrepareCacheWrite(String server, final PrepareCacheWriteMessage message) {
        try {
            //Prepare for updating in advance.
            if (!(semaphore.tryAcquire(SEMAPHORES) ||
                semaphore.tryAcquire(SEMAPHORES, message.getTimeout(), TimeUnit.MILLISECONDS))) {
                replyCacheWrite(message, Result.FAILED, server);
                return;
            }


            if (logger.isLoggable(_201_LEVEL)) {
                logger.log(_201_LEVEL, _201);
            }

            // Records who may send the matching decision; see handleDecideCacheWrite.
            writeLockOwner = server;

            //Cached value will be replaced in case of commit.
            prepared.put(message.getKey(), message.getValue());

            //Auto release in order to avoid keeping the lock in case that the server crashes.
            autoReleaseTask = new ScheduleTask() {
                @Override
                public void run() {
                    // Undoes the prepare without touching the cache, so an uncommitted value is
                    // dropped.
                    synchronized (JMSExternalSCFEntry.this) {
                        if (autoReleaseTask != this) {
                            return;
                        }
                        autoReleaseTask = null;
                    }
                    try {
                        prepared.remove(message.getKey());
                        writeLockOwner = null;
                        if (logger.isLoggable(_202_LEVEL)) {
                            logger.log(_202_LEVEL, _202);
                        }
                    } finally {
                        semaphore.release(SEMAPHORES);
                    }
                }
            };
            // The delay is the prepare timeout plus 4000 ms, which is longer than the master's
            // wait of the timeout plus 2000 ms, so a decision sent in time normally arrives first.
            // Example: a 9700 ms timeout fires the auto-release after 13700 ms.
            ScheduledExecutor.getInstance().schedule(autoReleaseTask, message.getTimeout() + 4000L);
            replyCacheWrite(message, Result.DONE, server);
        } catch (InterruptedException e) {
            if (logger.isLoggable(_207_LEVEL)) {
                logger.log(_207_LEVEL, _207, e);
            }
            replyCacheWrite(message, Result.FAILED, server);
        }
    }

    /**
     * Second phase on a member. The staged value is applied or dropped, and the lock taken in
     * handlePrepareCacheWrite is freed.
     */
    private void handleDecideCacheWrite(String server, DecideCacheWriteMessage message) {
        // Also drops a decision when no prepare is held, or when the auto-release already took
        // the lock back; permits are then never released twice, and the local cache keeps its
        // old value.
        synchronized (this) {
            if (!server.equals(writeLockOwner) || autoReleaseTask == null) {
                //Ignore abritary DecideCacheWriteMessage.
                //It could have arrived from other servers due to protocol mistake.
                return;
            }
            autoReleaseTask.cancel();
            autoReleaseTask = null;
        }

        try {
            if (message.getDecision()) {
                CompositeKey key = (CompositeKey) message.getKey();
                // A null staged value means removal, as on the master.
                Serializable value = prepared.remove(key);

                if (value == null) {
                    cache.remove(key);
                } else {
                    cache.put(key, value);
                }
                if (logger.isLoggable(_205_LEVEL)) {
                    logger.log(_205_LEVEL, _205);
                }
            } else {
                prepared.remove(message.getKey());
                if (logger.isLoggable(_206_LEVEL)) {
                    logger.log(_206_LEVEL, _206);
                }
            }
        } finally {
            writeLockOwner = null;
            //Release all semaphores.
            semaphore.release(SEMAPHORES);

            //The requester has arrived. Don't need to wait the owner.
            if (logger.isLoggable(_202_LEVEL)) {
                logger.log(_202_LEVEL, _202);
            }
        }
        dumpCache();
    }

    /**
     * Cache pushes are accepted only until the first sync has finished; later pushes, such as
     * those from memberJoined, are dropped.
     */
    private void handleSyncCache(SyncCacheMessage message) {
        //Ignore if this request handler is no longer needed.
        if (firstSyncDone.get()) {
            return;
        }
        doSyncCache(message.getCache());
    }

    /**
     * Only the master answers; other members stay silent.
     */
    private void handleAskSyncCache(String server, AdminMessage message) {
        try {
            if (isMaster()) {
                SyncCacheMessage sync = new SyncCacheMessage(message.getMetaHeader());
                sync.setCache(readCacheCopy());
                sendReplyMessage(MessageWrapper.wrapForServer(sync, server));
            }
        } catch (InterruptedException | JMSException e) {
            if (logger.isLoggable(_207_LEVEL)) {
                logger.log(_207_LEVEL, _207, e);
            }
        }
    }

    /**
     * handles missing message.
     * @param packet message
     * @param ex thrown exception
     */
    @Override
    public void handleMissingMessage(MessageContainer packet, JMSException ex) {
    }

    /**
     * checks whether the given version is lower than local runtime version.
     * @param major major version
     * @param minor minor version
     * @return whether the given version is lower than local runtime version
     */
    @Override
    public boolean isLessVersion(int major, int minor) {
        // Never treats a peer as running an older version.
        return false;
    }

    /**
     * sends messages(wrapped or ordinal!)
     * @param packet message
     * @throws JMSException if error occurred
     */
    @Override
    public void sendData(MessageContainer packet) throws JMSException {
        String target = null;
        AdminMessage toBeWritten;

        // A MessageWrapper is unwrapped: only the inner AdminMessage goes on the wire, and the
        // wrapper's destination becomes the target. A bare AdminMessage has no target.
        if (packet instanceof MessageWrapper) {
            toBeWritten = ((MessageWrapper) packet).getWrapped();
            target = ((MessageWrapper) packet).getDestination();
        } else if (packet instanceof AdminMessage) {
            toBeWritten = (AdminMessage) packet;
        } else {
            throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._1101);
        }

        try {
            //Broadcast if target is null.
            if (target == null) {
                if (logger.isLoggable(_101_LEVEL)) {
                    logger.log(_101_LEVEL, _101, toBeWritten);
                }
            } else {
                if (logger.isLoggable(_102_LEVEL)) {
                    logger.log(_102_LEVEL, _102, toBeWritten, target);
                }
            }

            scfContext.sendMessage(COMPONENT, target, MessageFactory.chunkedArrayForWrite(toBeWritten));
        } catch (Exception e) {
            throw JMSExceptionFactory.createJMSException(e);
        }
    }

    /**
     * receives data
     * @param packet data
     */
    @Override
    public void receiveData(MessageContainer packet) {
        // Replies are handed on unwrapped. Requests keep the wrapper so handleRequestMessage can
        // read the sender.
        if (packet.isReplyMessage() && packet instanceof MessageWrapper) {
            packet = ((MessageWrapper) packet).getWrapped();
        }
        handleArrivedMessage(packet);
    }

    @Override
    public void sendDataDirectly(MessageContainer packet) throws JMSException {
        sendData(packet);
    }

    /**
     * checks whether this is remote entry
     * @return whether this is remote entry
     */
    @Override
    public boolean isRemote() {
        return true;
    }

    /**
     * start the external SCF entry
     * @throws Exception if error occurred
     */
    @Override
    public void start() throws Exception {
        // The listener is registered before the readiness broadcast below goes out.
        scfContext.registerListener(this);
        // This shutdown hook runs run().
        Thread errorReporter = new Thread(this, ERROR_REPORTER);
        errorReporter.setDaemon(true);
        Runtime.getRuntime().addShutdownHook(errorReporter);

        if (logger.isLoggable(_100_LEVEL)) {
            logger.log(_100_LEVEL, _100, this);
        }
        // Not wrapped, so it goes to all members as a request, and each member answers this server
        // directly.
        sendNotifyMessage(new InformEntryReadyMessage(JMSConfig.getServerName(), true));
    }

    /**
     * prepares shutdown
     */
    @Override
    public void prepareShutdown() {
    }

    /**
     * shuts down
     */
    @Override
    public void shutdown() {
        scfContext.deregisterListener(this);
    }

    /**
     * shuts down all entries
     */
    @Override
    public void shutdownAll() {
        shutdown();
    }

    /**
     * sets availability agent
     * @param agent availability agent
     */
    @Override
    public void setAgent(AvailabilityAgent agent) {
        // The agent must be an SCFAvailabilityAgent; it is linked back to this entry.
        this.agent = (SCFAvailabilityAgent) agent;
        this.agent.setAvailabilityEntry(this);
    }

    /**
     * gets AvailabilityAgent
     * @return availability agent
     */
    @Override
    public AvailabilityAgentExtension getAgent() {
        return agent;
    }

    /**
     * registers listener that listens membership event
     * @param listener listener
     */
    @Override
    public void registerAvailabilityEventListener(AvailabilityEventListener listener) {
        // With a LinkedHashSet, notifications follow registration order, and a listener registered
        // twice is notified once.
        listeners.add(listener);
    }

    /**
     * registers callback
     * @param opcode operation code
     * @param callback callback
     */
    @Override
    public void registerAvailabilityMessageCallback(byte opcode, AvailabilityMessageCallback callback) {
        // A later callback for the same opcode replaces the earlier one.
        callbackMap.put(opcode, callback);
    }

    /**
     * broadcasts message without exception throwing.
     * This implicitly declare that failing broadcasting won't be critical.
     * @param message message to be broadcast.
     */
    @Override
    public void broadcastAllWithoutException(MessageContainer message) {
        //Send to the servers in current cluster view.
        Set<String> servers = scfContext.getCurrentAliveMemberNames();
        //Exclude itself.
        servers.remove(scfContext.getMyInfo().getName());
        broadcastWithoutException(servers, message);
    }

    /**
     * broadcast cluster without throwing exception
     * @param message message
     */
    @Override
    public void broadcastClusterWithoutException(MessageContainer message) {
        Set<String> servers = scfContext.getCurrentAliveMemberNames();
        servers.remove(scfContext.getMyInfo().getName());
        broadcastWithoutException(servers, message);
    }

    /**
     * broadcasts message without exception throwing.
     * @param servers target servers
     * @param message message to be broadcast.
     */
    @Override
    public void broadcastWithoutException(Set<String> servers, MessageContainer message) {
        // Removes this server from the caller's set, so the passed set itself is changed.
        servers.remove(scfContext.getMyInfo().getName());
        for (String serverName : servers) {
            sendWithoutException(serverName, message);
        }
    }

    /**
     * sends message without exception throwing.
     * @param serverName target server name
     * @param message message to be sent.
     */
    @Override
    public void sendWithoutException(String serverName, MessageContainer message) {
        // Send failures are dropped, so delivery here is best effort.
        try {
            sendNotifyMessage(MessageWrapper.wrapForServer((AdminMessage) message, serverName));
        } catch (JMSException e) {
            //Don't need to handle exception.
        }
    }

    @Override
    public ScheduleTask scheduleSendRequest(final String serverName, final MessageContainer message) {
        ScheduleTask task = new ScheduleTask() {
            @Override
            public void run() {
                try {
                    sendRequestMessage(MessageWrapper.wrapForServer((AdminMessage) message, serverName));
                } catch (JMSException e) {
                    if (logger.isLoggable(_108_LEVEL)) {
                        logger.log(_108_LEVEL, _108, message, e);
                    }
                }
            }
        };

        // Sends once right away on the caller's thread, then repeats every CONFIRM_TIMEOUT. The
        // caller cancels the returned task to stop it.
        task.run();

        ScheduledExecutor.getInstance()
            .scheduleAtFixedRate(task, JMSClusterProperties.CONFIRM_TIMEOUT, JMSClusterProperties.CONFIRM_TIMEOUT);
        return task;
    }

    /**
     * broadcasts message to members in current view
     * and waits replies in synchronous way(with timeout).
     * @param message message to be broadcast.
     * @param timeout maximum amount of time for waiting replies.
     * @return aggregator that has collected replies(and may containing missed replies).
     */
    @Override
    public MultiSyncAggregator broadcastAllAndWaitAsyncRequest(MessageContainer message, long timeout) {
        return broadcastAndWaitAsyncRequest(scfContext.getCurrentAliveMemberNames(), message, timeout);
    }

    /**
     * broadcasts message to servers in same cluster
     * and waits replies in synchronous way(with timeout).
     * @param message message to be broadcast.
     * @param timeout maximum amount of time for waiting replies.
     * @return aggregator that has collected replies(and may containing missed replies).
     */
    @Override
    public MultiSyncAggregator broadcastClusterAndWaitAsyncRequest(MessageContainer message, long timeout) {
        return broadcastAndWaitAsyncRequest(scfContext.getCurrentAliveMemberNames(), message, timeout);
    }

    /**
     * broadcasts message to given members
     * and waits replies in synchronous way(with timeout).
     * @param servers target recipients
     * @param message message to be broadcast.
     * @param timeout maximum amount of time for waiting replies.
     * @return aggregator that has collected replies(and may containing missed replies).
     */
    @Override
    public MultiSyncAggregator broadcastAndWaitAsyncRequest(Set<String> servers, MessageContainer message, long timeout) {
        //Exclude itself.
        servers.remove(scfContext.getMyInfo().getName());
        // The expected reply count is the number of recipients after this server is removed.
        MultiSyncAggregator aggregator = new MultiSyncAggregator(servers.size());
        for (String serverName : servers) {
            try {
                // The callback is registered before the send, and a failed send is reported to the
                // aggregator in place of a reply.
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

    /**
     * returns the names of all available peers including "me"
     * @return names of available peers
     */
    @Override
    public Set<String> available() {
        return scfContext.getCurrentAliveMemberNames();
    }

    /**
     * puts the given key and value to the cache,
     * after requesting the locks of all available servers.
     * If the given key and value already exists, its value will be updated.
     * Timeout for waiting the lock will be 10 seconds by default.
     * @param scope the scope of the key.
     * @param key key to bind with the given value
     * @param value value to bind with the given key.
     * @throws JMSException throws if the locks can't be acquired or some members doesn't respond.
     */
    @Override
    public void addToCache(String scope, Serializable key, Serializable value) throws JMSException {
        addToCache(scope, key, value, false);
    }

    /**
     * puts the given key and value to the cache,
     * after requesting the locks of all available servers.
     * If the given key and value already exists, its value will be updated.
     * Timeout for waiting the lock will be 10 seconds by default.
     * @param scope the scope of the key.
     * @param key - key to bind with the given value
     * @param value - value to bind with the given key.
     * @param ownership whether make the key belongs to local server.
     * @throws JMSException throws if the locks can't be acquired or some members doesn't respond.
     */
    @Override
    public void addToCache(String scope, Serializable key, Serializable value, boolean ownership)
        throws JMSException {
        addToCache(scope, key, value, 10000L, MILLISECONDS, ownership);
    }

    /**
     * puts the given key and value to the cache,
     * after requesting the locks of all available servers.
     * If the given key and value already exists, its value will be updated.
     * @param scope the scope of the key.
     * @param key key to bind with the given value
     * @param value value to bind with the given key.
     * @param timeout - max amount of time to wait on acquiring the locks of all members on the shared cache.
     * @param timeUnit - unit of time to wait on acquiring the locks of all members on the shared cache.
     * @throws JMSException throws if the locks can't be acquired or some members doesn't respond.
     */
    @Override
    public void addToCache(String scope, Serializable key, Serializable value, long timeout, TimeUnit timeUnit)
        throws JMSException {
        addToCache(scope, key, value, timeout, timeUnit, false);
    }

    /**
     * puts the given key and value to the cache,
     * after requesting the locks of all available servers.
     * If the given key and value already exists, its value will be updated.
     * @param scope the scope of the key.
     * @param key key to bind with the given value
     * @param value value to bind with the given key.
     * @param timeout - max amount of time to wait on acquiring the locks of all members on the shared cache.
     * @param timeUnit - unit of time to wait on acquiring the locks of all members on the shared cache.
     * @param ownership whether make the key belongs to local server.
     * @throws JMSException throws if the locks can't be acquired or some members doesn't respond.
     */
    @Override
    public void addToCache(String scope, Serializable key, Serializable value, long timeout, TimeUnit timeUnit,
        boolean ownership) throws JMSException {
        String master = getMaster();
        // With ownership the owner is this server's name, so cleanCache removes the entry when
        // this server fails or leaves. Without it the owner is null and the entry outlives its
        // writer.
        CompositeKey ck = new CompositeKey(ownership ? scfContext.getMyInfo().getName() : null, scope, key);
        RequestCacheWriteMessage request =
            new RequestCacheWriteMessage(ck, value, timeUnit.toMillis(timeout));
        // The requester waits the timeout plus 4000 ms. Example: the default 10000 ms gives 14000
        // ms, which leaves room for the master's 11700 ms or less prepare wait. Any result but
        // DONE, including RETRY or no reply, becomes an exception.
        JMSSyncRequest sync = sendSyncRequest(MessageWrapper.wrapForServer(request, master));
        //timeout + some amount of time more for processing the request. (1000 * 4)
        ResultMessage reply = (ResultMessage) sync.waitReply(timeUnit.toMillis(timeout) + 4000L);

        if (reply == null || reply.getResult() != Result.DONE) {
            throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._1102);
        }
        dumpCache();
    }

    /**
     * gets the value from cache with the given key
     * @param scope the scope name of the key
     * @param key - key to retrieve the value
     * @return value retrieved from cache
     * @throws JMSException thrown if JMSException occurs while dumping the value of the key
     */
    @Override
    public Serializable getFromCache(String scope, Serializable key) throws JMSException {
        return getFromCache(scope, key, 10000L, MILLISECONDS);
    }

    /**
     * gets the value from cache with the given key
     * @param scope the scope name of the key
     * @param key - key to retrieve the value
     * @param timeout - max amount of time to wait on acquiring the locks of all members on the shared cache.
     * @param timeUnit - unit of time to wait on acquiring the locks of all members on the shared cache.
     * @return value retrieved from cache
     * @throws JMSException thrown if
     *         JMSException - if a JMS specific exception occurs while dumping the value of the key
     *         JMSError - thrown if getting cache is timed out
     */
    @Override
    public Serializable getFromCache(String scope, Serializable key, long timeout, TimeUnit timeUnit)
        throws JMSException {
        // May block on a round trip to the master before the first read.
        doFirstSync();

        boolean locked = false;
        try {
            // Takes one permit only, so reads run alongside each other but never during a write.
            // Failing within the timeout throws instead of returning null.
            if (semaphore.tryAcquire() || semaphore.tryAcquire(timeout, timeUnit)) {
                locked = true;
                if (logger.isLoggable(_203_LEVEL)) {
                    logger.log(_203_LEVEL, _203);
                }
                // Looked up without an owner; null when no entry exists.
                return cache.get(new CompositeKey(scope, key));
            } else {
                throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._1103);
            }
        } catch (InterruptedException e) {
            throw JMSExceptionFactory.createJMSException(e);
        } finally {
            if (locked) {
                semaphore.release();
                if (logger.isLoggable(_204_LEVEL)) {
                    logger.log(_204_LEVEL, _204);
                }
            }
        }
    }

    /**
     * gets all values from cache with given scope
     * @param scope scope to filter entries.
     * @return key/value pairs in the specified scope.
     * @throws JMSException thrown if JMSException occurs while dumping the values of the key
     */
    @Override
    public Map<Serializable, Serializable> getAllFromCache(String scope) throws JMSException {
        return getAllFromCache(scope, 10000L, MILLISECONDS);
    }

    /**
     * gets all values from cache with the given scope
     * @param scope scope to filter entries
     * @param timeout - max amount of time to wait on acquiring the locks of all members on the shared cache.
     * @param timeUnit - unit of time to wait on acquiring the locks of all members on the shared cache.
     * @return key/value pairs in the specified scope.
     * @throws JMSException thrown if
     *         JMSException - if a JMS specific exception occurs while dumping the values of the key
     *         JMSError - thrown if getting cache is timed out
     */
    @Override
    public Map<Serializable, Serializable> getAllFromCache(String scope, long timeout, TimeUnit timeUnit)
        throws JMSException {
        doFirstSync();

        boolean locked = false;
        try {
            if (semaphore.tryAcquire() || semaphore.tryAcquire(timeout, timeUnit)) {
                locked = true;
                if (logger.isLoggable(_203_LEVEL)) {
                    logger.log(_203_LEVEL, _203);
                }
                Map<Serializable, Serializable> result = new HashMap<>();

                // Keys are reduced to their inner key, so entries in one scope that differ only by
                // owner come back as a single value.
                for (Map.Entry<CompositeKey, Serializable> entry : cache.entrySet()) {
                    if (entry.getKey().getScope().equals(scope)) {
                        result.put(entry.getKey().getKey(), entry.getValue());
                    }
                }
                return result;
            } else {
                throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._1103);
            }
        } catch (InterruptedException e) {
            throw JMSExceptionFactory.createJMSException(e);
        } finally {
            if (locked) {
                semaphore.release();
                if (logger.isLoggable(_204_LEVEL)) {
                    logger.log(_204_LEVEL, _204);
                }
            }
        }
    }

    /**
     * removes the given key and its value from the cache,
     * after requesting for the locks of all available servers.
     * Timeout for waiting the lock will be 10 seconds by default.
     * @param scope the scope of the key
     * @param key key to remove from cache.
     * @throws JMSException thrown if
     *         JMSException - if a JMS specific exception occurs while dumping the value of the key
     *         JMSError - thrown if getting cache is timed out
     */
    @Override
    public void removeFromCache(String scope, Serializable key) throws JMSException {
        removeFromCache(scope, key, 10000L, MILLISECONDS);
    }

    /**
     * removes the given key and its value from the cache,
     * after requesting for the locks of all available servers.
     * @param scope the scope of the key
     * @param key key to remove from cache.
     * @param timeout - max amount of time to wait on acquiring the locks of all members on the shared cache.
     * @param timeUnit - unit of time to wait on acquiring the locks of all members on the shared cache.
     * @throws JMSException thrown if
     *         JMSException - if a JMS specific exception occurs while dumping the value of the key
     *         JMSError - thrown if getting cache is timed out
     */
    @Override
    public void removeFromCache(String scope, Serializable key, long timeout, TimeUnit timeUnit)
        throws JMSException {
        // Removal is a write of null, always with no owner.
        addToCache(scope, key, null, timeout, timeUnit, false);
    }

    /**
     * Drops the entries owned by the departed server, that is those added with ownership true. It
     * runs on internalExecutor and waits without limit for all permits.
     */
    private void cleanCache(final String serverName) {
        internalExecutor.execute(new Runnable() {
            @Override
            public void run() {
                boolean locked = false;
                try {
                    //Hold all semaphores before doing operation.
                    semaphore.acquire(SEMAPHORES);
                    locked = true;
                    if (logger.isLoggable(_201_LEVEL)) {
                        logger.log(_201_LEVEL, _201);
                    }

                    for (Iterator<Entry<CompositeKey, Serializable>> iterator = cache.entrySet().iterator();
                         iterator.hasNext(); ) {
                        Entry<CompositeKey, Serializable> entry = iterator.next();
                        if (serverName.equals(entry.getKey().getOwner())) {
                            iterator.remove();
                        }
                    }
                } catch (InterruptedException e) {
                    //Ignore.
                } finally {
                    if (locked) {
                        semaphore.release(SEMAPHORES);
                        if (logger.isLoggable(_202_LEVEL)) {
                            logger.log(_202_LEVEL, _202);
                        }
                    }
                }
            }
        });
    }

    /**
     * Takes a single permit with no timeout. Writers hold all 1024 permits and a semaphore is not
     * reentrant, so writers call this only after their finally blocks have released them. Called
     * while holding them, the thread would wait on itself forever.
     */
    private void dumpCache() {
        boolean locked = false;
        try {
            semaphore.acquire();
            locked = true;
            StringBuilder sb = new StringBuilder();

            for (Iterator<Entry<CompositeKey, Serializable>> iterator = cache.entrySet().iterator();
                 iterator.hasNext(); ) {
                Entry<CompositeKey, Serializable> entry = iterator.next();
                CompositeKey key = entry.getKey();
                sb.append(SCOPE + ": ").append(key.getScope()).append(", ");
                sb.append(OWNER + ": ").append(key.getOwner()).append(", ");
                sb.append(KEY + ": ").append(key.getKey()).append(", ");
                sb.append(VALUE + ": ").append(entry.getValue()).append(", ");

                if (iterator.hasNext()) {
                    sb.append("\n");
                }
            }
            if (logger.isLoggable(_208_LEVEL)) {
                logger.log(_208_LEVEL, _208, sb.toString());
            }
        } catch (InterruptedException e) {
            //ignore.
        } finally {
            if (locked) {
                semaphore.release();
            }
        }
    }

    /**
     * Sends an error report on shutdown while the container is still healthy.
     */
    @Override
    public void run() {
        // Runs as a shutdown hook and reports only when the container controller reports HEALTHY.
        // AvailabilityException is swallowed so shutdown goes on.
        try {
            if (agent.getContainerController() != null) {
                HealthState healthState = agent.getContainerController().checkHealth();
                if (healthState == HealthState.HEALTHY) {
                    agent.sendErrorReport();
                }
            }
        } catch (AvailabilityException e) {
            //Ignore.
        }
    }

    /**
     * returns the name of intercepted component.
     * @return component name.
     */
    public String getComponentName() {
        return COMPONENT;
    }

    /**
     * informs that leader has been changed to leader of remaining servers.
     * @param event leader change event
     */
    public void leaderChanged(LeaderChange event) {
        for (final AvailabilityEventListener listener : listeners) {
            internalExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    listener.reportLeaderChange(event.getConcerned().getName());
                }
            });
        }
    }

    /**
     * informs that the member update happens.
     * @param event membership event.
     */
    public void memberUpdated(Update event) {

    }

    /**
     * process member failure event.
     * @param event SCFAdapter event.
     */
    public void memberFailed(Fail event) {
        // Cache cleanup and listener notifications both go to internalExecutor, and the cleanup is
        // submitted first.
        final String server = event.getConcerned().getName();
        cleanCache(server);
        for (final AvailabilityEventListener listener : listeners) {
            internalExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    listener.reportFailure(server);
                }
            });
        }
    }

    /**
     * process member join event.
     * @param event SCFAdapter event.
     */
    public void memberJoined(Join event) {
        final String joinedServer = event.getConcerned().getName();
        try {
            sendNotifyMessage(MessageWrapper.wrapForServer(new InformEntryReadyMessage(JMSConfig.getServerName(), true)
            , joinedServer));
        } catch (JMSException e) {
            //ignore!
        }

        // Only the master pushes its cache to a newcomer. The newcomer merges it through
        // handleSyncCache only if it has not synced yet.
        if (isMaster()) {
            try {
                SyncCacheMessage sync = new SyncCacheMessage(readCacheCopy());
                sendNotifyMessage(MessageWrapper.wrapForServer(sync, joinedServer));
            } catch (InterruptedException | JMSException e) {
                if (logger.isLoggable(_207_LEVEL)) {
                    logger.log(_207_LEVEL, _207, e);
                }
            }
        }

        for (final AvailabilityEventListener listener : listeners) {
            internalExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    listener.reportJoin(joinedServer);
                }
            });
        }
    }

    /**
     * process member leave event.
     * @param event SCFAdapter event.
     */
    public void memberLeft(Leave event) {
        final String server = event.getConcerned().getName();
        cleanCache(server);
        for (final AvailabilityEventListener listener : listeners) {
            internalExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    listener.reportLeaving(server);
                }
            });
        }
    }

    /**
     * process user message event.
     * @param message user message
     */
    public void onMessage(UserMessage message) {
        String server = message.getSender().getName();

        try {
            AdminMessage received = MessageFactory.createAdminMessage(message.getMessage());
            if (logger.isLoggable(_103_LEVEL)) {
                logger.log(_103_LEVEL, _103, received, server);
            }
            // The sender's name is used as the destination; handleRequestMessage reads it back as
            // the sender.
            receiveData(MessageWrapper.wrapForServer(received, server));
        } catch (IOException e) {
            // A message that cannot be decoded is logged and dropped.
            if (logger.isLoggable(_107_LEVEL)) {
                logger.log(_107_LEVEL, _107, e);
            }
        }
    }

    /**
     * checks if this node is a master node.
     * @return whether this node is master or not.
     */
    @Override
    public boolean isMaster() {
        // The master is the current SCF group leader, and all cache writes go through it.
        return scfContext.isCurrentGroupLeader();
    }

    /**
     * gets keeper that holding the exclusive lock of cache.
     * @return keeper name or null if no keeper is selected.
     */
    @Override
    public String getMaster() {
        MemberInfo info = scfContext.getCurrentGroupLeader();
        // Null while no leader is known.
        return info == null ? null : info.getName();
    }

    private void replyCacheWrite(MessageContainer requestMessage, Result result, String serverName) {
        ResultMessage reply = new ResultMessage(requestMessage.getMetaHeader());
        reply.setResult(result);
        // Send errors are only logged, and the requester then runs into its own timeout.
        try {
            sendReplyMessage(MessageWrapper.wrapForServer(reply, serverName));
        } catch (JMSException e) {
            if (logger.isLoggable(_207_LEVEL)) {
                logger.log(_207_LEVEL, _207, e);
            }
        }
    }

    /**
     * Reader path: one permit is enough for a consistent copy. Keys stay CompositeKey instances so
     * doSyncCache can cast them back.
     */
    private Map<Serializable, Serializable> readCacheCopy() throws InterruptedException {
        semaphore.acquire();

        if (logger.isLoggable(_203_LEVEL)) {
            logger.log(_203_LEVEL, _203);
        }
        Map<Serializable, Serializable> copy;
        try {
            copy = new HashMap<Serializable, Serializable>();
            for (Entry<CompositeKey, Serializable> entry : cache.entrySet()) {
                copy.put(entry.getKey(), entry.getValue());
            }
        } finally {
            semaphore.release();
            if (logger.isLoggable(_204_LEVEL)) {
                logger.log(_204_LEVEL, _204);
            }
        }
        return copy;
    }

    /**
     * Merges by put only, so local entries absent from the received map are kept. Waits at most
     * 5000 ms for all permits; on failure firstSyncDone stays false and the next read tries again.
     */
    private void doSyncCache(Map<Serializable, Serializable> received) {
        //Merge the received cache while holding all semaphores.
        boolean locked = false;
        try {
            if (semaphore.tryAcquire(SEMAPHORES) ||
                semaphore.tryAcquire(SEMAPHORES, 5000L, TimeUnit.MILLISECONDS)) {
                locked = true;
                if (logger.isLoggable(_201_LEVEL)) {
                    logger.log(_201_LEVEL, _201);
                }

                for (Entry<Serializable, Serializable> entry : received.entrySet()) {
                    cache.put((CompositeKey) entry.getKey(), entry.getValue());
                }

                if (logger.isLoggable(_200_LEVEL)) {
                    logger.log(_200_LEVEL, _200);
                }
                // Set only after a successful merge.
                firstSyncDone.compareAndSet(false, true);
            }
        } catch (InterruptedException e) {
            if (logger.isLoggable(_207_LEVEL)) {
                logger.log(_207_LEVEL, _207, e);
            }
        } finally {
            if (locked) {
                semaphore.release(SEMAPHORES);

                if (logger.isLoggable(_202_LEVEL)) {
                    logger.log(_202_LEVEL, _202);
                }
            }
        }
        dumpCache();
    }

    /**
     * The master is the source of the cache, so it marks itself synced without a request. Other
     * members ask the master and wait up to 5000 ms for the copy before serving their first read.
     */
    private void doFirstSync() throws JMSException {
        if (!firstSyncDone.get()) {
            if (isMaster()) {
                firstSyncDone.compareAndSet(false, true);
            } else {
                //Need to do sync here. cache is about be used.
                AskSyncCacheMessage ask = new AskSyncCacheMessage();
                SyncCacheMessage sync = (SyncCacheMessage) sendAndWaitSyncRequest(MessageWrapper.wrapForServer(ask,
                    getMaster()),
                    5000L, false);
                doSyncCache(sync.getCache());
            }
        }
    }

    /**
     * informs send InformEntryReadyMessage to all the members
     */
    @Override
    public void informEntryReady() {
        try {
            sendNotifyMessage(new InformEntryReadyMessage(JMSConfig.getServerName(), false));
        } catch (JMSException e) {
            //ignore!
        }
    }

    /**
     * gets the given server name's host information
     * @param serverName server name
     * @return given server host information
     */
    @Override
    public HostInfo getHostInfo(String serverName) {
        SocketID socketID = scfContext.getCurrentMemberInfo(serverName).getAddress();
        return new HostInfo(socketID.getHost(), socketID.getBasePort());
    }

}
