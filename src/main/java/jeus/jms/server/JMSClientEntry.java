/*
 * Server-side state for one remote JMS client on a service channel: it takes incoming request
 * messages and sends each to a per-connection, per-session or client-wide serial handler, chosen
 * by the message's local target ID. Client-wide admin operations run in the inner handler, which
 * covers creating connections and contexts, client shutdown, return-back events, dynamic
 * destinations, global transaction prepare, commit, rollback, forget and recover, and flushing
 * pending work. The connection map, the connection-ID sequencer and the authenticated subject are
 * shared across these operations. init must run before start, and start must run before any
 * connection is registered, because start creates the statistics that registerConnection updates.
 */
package jeus.jms.server;

import jeus.jms.server.manager.ThreadExecuteManager;
import java.security.Permission;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.jms.JMSException;
import javax.jms.JMSSecurityException;
import javax.management.InstanceAlreadyExistsException;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;

import jeus.jms.common.JMSRequestableBaseEntry;
import jeus.jms.common.destination.JeusDestination;
import jeus.jms.common.message.MessageContainer;
import jeus.jms.common.message.MessageUtil;
import jeus.jms.common.message.MetaHeader;
import jeus.jms.common.message.UserMessage;
import jeus.jms.common.message.admin.AdminMessage;
import jeus.jms.common.message.admin.CreateConnectionMessage;
import jeus.jms.common.message.admin.CreateContextMessage;
import jeus.jms.common.message.admin.CreateDestinationMessage;
import jeus.jms.common.message.admin.GlobalTransactionMessage;
import jeus.jms.common.message.admin.GlobalTransactionRecoverMessage;
import jeus.jms.common.message.admin.MultipleMessageHandleEvent;
import jeus.jms.common.message.admin.SingleMessageHandleEvent;
import jeus.jms.common.util.JMSExceptionFactory;
import jeus.jms.common.util.JMSRouteRequest;
import jeus.jms.common.util.JMSXid;
import jeus.jms.common.util.MessageHandler;
import jeus.jms.common.util.MessageSerialExecutable;
import jeus.jms.common.util.log.JeusMessage_JMS;
import jeus.jms.common.util.log.JeusMessage_JMS5;
import jeus.jms.common.util.log.LogUtils;
import jeus.jms.server.comm.JMSServiceChannel;
import jeus.jms.server.manager.ConnectionManager;
import jeus.jms.server.manager.DestinationFactory;
import jeus.jms.server.manager.DestinationUtil;
import jeus.jms.server.mbean.JMSClientResource;
import jeus.jms.server.mbean.JMSResource;
import jeus.jms.server.mbean.stats.JMSClientStatsHolder;
import jeus.jms.server.mbean.stats.JMSConnectionStatsHolder;
import jeus.jms.server.store.PersistenceStoreManager;
import jeus.jms.server.xa.JMSTransactionManager;
import jeus.jms.server.xa.XAParticipant;
import jeus.management.j2ee.statistics.CountStatisticHolder;
import jeus.security.base.SecurityCommonService;
import jeus.security.base.Subject;
import jeus.util.AtomicBoundedInteger;
import jeus.util.logging.JeusLogger;

/**
 * JMSClientEntry represents a client that relays to interact with the JMS MB.
 */
public abstract class JMSClientEntry extends JMSRequestableBaseEntry {
    /**
     * Channel the client arrived on; it supplies the parent MBean, the switch for security checks,
     * and the lookup of other client entries by entry ID when routing.
     */
    protected final JMSServiceChannel channel;
    /**
     * Hands out connection IDs for this client only; created in init, so createConnection fails if
     * init has not run.
     */
    private AtomicBoundedInteger sequencer;
    /**
     * Serial handler for the client-wide targets 3 and 6; the other targets go to connection or
     * session handlers.
     */
    private MessageSerialExecutable<MessageContainer> messageHandler;
    /**
     * Subject built from the most recent create-connection credentials; each new connection
     * overwrites it, and createDynamicDestination authorizes with whatever value it holds.
     */
    private Object subject;

    /**
     * Live connections keyed by connection ID; every bulk walk copies values() into an array
     * first, so iteration never holds the map's lock while calling into a connection.
     */
    protected final Map<Integer, JMSConnection> connections;
    /**
     * Reply gate read by the inner handler: replies go out only while this reads false.
     */
    protected AtomicBoolean closed;

    /**
     * Set in registerMBean; null before start and after clearResource.
     */
    private JMSClientResource clientResource;
    private JMSClientStatsHolder stats;
    /**
     * Connection counter from the stats holder; registerConnection, deregisterConnection and
     * getStartTime dereference it, so they need start to have succeeded.
     */
    private CountStatisticHolder connsCount;

    protected static final JeusLogger logger = LogUtils.getLogger(JMSClientEntry.class);

    /**
     * Constructor
     * @param channel
     */
    public JMSClientEntry(JMSServiceChannel channel) {
        // Requests, pooled work and internal serial work all use the engine's shared managers
        // rather than per-client ones.
        super(JMSEngine.getJMSEngine().getRequestManager(), ThreadExecuteManager.getThreadPoolExecutor(), ThreadExecuteManager.getInternalSerialExecutor());
        this.brokerID = 0;
        // Broker name compared against the requested broker in createDynamicDestination.
        this.brokerName = JMSEngine.getJMSEngine().getBrokerName();
        this.channel = channel;
        // The map is synchronized per call only, so callers that iterate copy it first.
        this.connections = Collections.synchronizedMap(new HashMap<>());
        // Starts as true, so the inner handler sends no replies until the flag is cleared.
        this.closed = new AtomicBoolean(true);
    }

    /**
     * Initializes the entry.
     * @throws JMSException
     */
    @Override
    public void init() throws JMSException {
        // The ID comes from the message store's unique entry IDs, and each entry gets a fresh
        // sequencer, so connection IDs are unique only within one client.
        id = createId(); name = createName(); sequencer = AtomicBoundedInteger.getIncrementor();
        messageHandler = new MessageHandlerImpl();
    }

    /**
     * Registers the entry as a MBean.
     * if the entry is already registered, throws a JMSException
     * @throws JMSException
     */
    @Override
    public void start() throws JMSException {
        // Relies on name, so init must come first; throws if an MBean with this name already
        // exists.
        registerMBean();
    }

    protected long createId() {
        return PersistenceStoreManager.getInstance().getMessageStore().createUniqueEntryID();
    }

    /**
     * Synchronized with getStats and the connection-stats methods, so they never see stats
     * mid-assignment; connsCount is read only after the MBean was created.
     */
    private synchronized void registerMBean() throws JMSException {
        try {
            clientResource = JMSClientResource.createMBean(name, channel.getMBean(), this);
            stats = clientResource.getStatsHolder();
        } catch (InstanceAlreadyExistsException e) {
            // The duplicate-name failure is turned into a JMSException, and stats and connsCount
            // stay unset.
            throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._5, this, 11);
        }
        connsCount = stats.getConnectionCount();
    }

    private void deregisterMBean() {
        // Returns early when the entry was never registered or is already destroyed, so repeated
        // calls do nothing.
        if (clientResource == null) {
            return;
        }

        clientResource.destroyMBean();
        clientResource = null;
    }

    public synchronized JMSClientStatsHolder getStats() {
        return stats;
    }

    /**
     * Flushes pending works so that responses are delivered.
     * @param message
     * @return
     * @throws JMSException
     */
    protected AdminMessage deliverPendingResponses(AdminMessage message) throws JMSException {
        // Operation 27: the request itself becomes the reply, sent only after flushWorks has
        // pushed out queued work, so earlier responses reach the client first.
        flushWorks();
        return message;
    }


    /**
     * The event goes to every current connection, and each connection decides whether it applies
     * to its own sessions.
     */
    void returnBack(MultipleMessageHandleEvent message) {
        JMSConnection[] locals = null;
        Collection<JMSConnection> col = connections.values();
        locals = col.toArray(new JMSConnection[col.size()]);
        for (JMSConnection tmpConn : locals) {
            tmpConn.returnBack(message);
        }
    }

    void returnBack(SingleMessageHandleEvent message) {
        JMSConnection[] locals = null;
        Collection<JMSConnection> col = connections.values();
        locals = col.toArray(new JMSConnection[col.size()]);
        for (JMSConnection tmpConn : locals) {
            tmpConn.returnBack(message);
        }
    }

    /**
     * Order matters: each connection is shut down first, with failures only logged so one bad
     * connection does not stop the rest; then prepareShutdown runs; the reply goes straight out
     * through sendReplyDirect before shutdown; and the finally block runs shutdown even when
     * sending fails.
     */
    private AdminMessage shutdownByClient(AdminMessage message) throws JMSException {
        JMSConnection[] locals = null;
        Collection<JMSConnection> col = connections.values();
        locals = col.toArray(new JMSConnection[col.size()]);
        for (JMSConnection conn : locals) {
            try {
                conn.shutdownAll();
            } catch (Throwable t) {
                if (LogUtils.isLoggable(logger, JeusMessage_JMS5._5681_LEVEL)) { LogUtils.log(logger, JeusMessage_JMS5._5681_LEVEL, JeusMessage_JMS5._5681, conn, t); }
            }
        }
        prepareShutdown();
        try {
            sendReplyDirect(message);
        } finally {
            shutdown();
        }
        // The returned message goes through handleMessage's normal reply check as well.
        return message;
    }

    /**
     * Releases all resources of the entry.
     */
    @Override
    public synchronized void shutdownAll() {
        // The finally block makes sure the entry's own shutdown runs even if the snapshot or a
        // connection throws something other than a logged Throwable.
        try {
            JMSConnection[] locals = null;
            Collection<JMSConnection> col = connections.values();
            locals = col.toArray(new JMSConnection[col.size()]);
            for (JMSConnection conn : locals) {
                try {
                    conn.shutdownAll();
                } catch (Throwable t) {
                    if (LogUtils.isLoggable(logger, JeusMessage_JMS5._5682_LEVEL)) { LogUtils.log(logger, JeusMessage_JMS5._5682_LEVEL, JeusMessage_JMS5._5682, conn, t); }
                }
            }
        } finally {
            shutdown();
        }
    }

    @Override
    public void receiveData(MessageContainer packet) {
        if (LogUtils.isLoggable(logger, JeusMessage_JMS5._5683_LEVEL)) { LogUtils.log(logger, JeusMessage_JMS5._5683_LEVEL, JeusMessage_JMS5._5683, new Object[]{packet, this}); }
        // Incoming data is treated the same as any arrived message; the base class decides between
        // request and reply handling.
        handleArrivedMessage(packet);
    }

    @Override
    public void handleMissingMessage(MessageContainer packet, JMSException ex) {
    }

    /**
     * Handles a routing request regarding the message.
     * @param handler
     * @param packet
     */
    public void handleRoutingRequest(MessageHandler handler, MessageContainer packet) {
        // The routing target is looked up by the packet's entry ID on the channel and may be a
        // different client entry from this one; a failed lookup goes straight to the handler's
        // exception path.
        try {
            JMSClientEntry client = channel.getClientEntry(packet.getEntryID());
            client.sendRoutingRequest(handler, packet);
        } catch (JMSException ex) {
            handler.handleException(packet, ex);
        }
    }

    void sendRoutingRequest(MessageHandler handler, MessageContainer packet) {
        // The observer is registered before sending so a fast reply can find it; if sending fails,
        // the observer is removed and the route request is told, which assumes
        // registerRoutingRequest stored a JMSRouteRequest under the packet's observer ID.
        registerRoutingRequest(packet, handler);
        try {
            sendRequestMessage(packet);
        } catch (JMSException e) {
            JMSRouteRequest routeRequest = (JMSRouteRequest)removeObserver(packet.getObserverID());
            routeRequest.messageFailed(packet, e);
        }
    }

    @Override
    public void handleRequestMessage(MessageContainer message) {
        try {
            // The local target ID picks the scope; each scope's message is queued on that scope's
            // own handler through endpointExecutor, and the handle scope is set first so the
            // handler knows its owner.
            byte targetID = message.getLocalTargetID();
            switch (targetID) {
                // connection-scoped targets
                case 7:
                case 14:
                case 22:
                case 23:
                    // An unknown connection ID throws here, and the outer catch turns that into a
                    // failed reply.
                    JMSConnection conn = getJMSConnection(message.getConnectionID());
                    message.setHandleScope(conn);
                    endpointExecutor.execute(conn.getMessageHandler(), message);
                    break;
                // session-scoped targets
                case 15:
                case 30:
                case 31:
                case 46:
                case 47:
                    try {
                        // Throws when either the connection or the session is gone.
                        JMSSession sess = getJMSConnection(message.getConnectionID()).getSession(message.getSessionID());
                        message.setHandleScope(sess);
                        endpointExecutor.execute(sess.getMessageHandler(), message);
                    } catch (JMSException ex) {
                        // Fallback for a dead session: a user (non-admin) message to target 47
                        // whose JMS_JEUS_USE_LPQ property is true is handed to
                        // StaleJMSProduceFacility instead of failing; the break leaves the switch
                        // so the rethrow is skipped. Under JMS property rules an unset property
                        // reads as false.
                        if (!message.isAdminMessage() && targetID == 47) {
                            UserMessage userMessage = (UserMessage)message;
                            if (userMessage.getBooleanProperty("JMS_JEUS_USE_LPQ")) {
                                endpointExecutor.execute(new StaleJMSProduceFacility(this), message);
                                break;
                            }
                        }
                        throw ex;
                    }
                    break;
                // client-scoped targets
                case 3:
                case 6:
                    message.setHandleScope(this);
                    endpointExecutor.execute(messageHandler, message);
                    break;
                default:
                    // Any other target ID is rejected, and the failure reply carries the ID.
                    throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._4241, targetID);
            }
        } catch (JMSException e) {
            // Only JMSExceptions become failed replies here; unchecked exceptions propagate to the
            // caller.
            sendFailedReply(message, e);
        }
    }

    /**
     * Returns the JMSConnection having the given ID.
     * @param connectionID
     * @return
     * @throws JMSException
     */
    private JMSConnection getJMSConnection(int connectionID) throws JMSException {
        // Autoboxes the ID; an absent key gives null, which becomes a JMSException naming the ID.
        JMSConnection connection = connections.get(connectionID);
        if (connection == null) {
            throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._4242 , connectionID);
        }
        return connection;
    }

    /**
     * Forget calls no transaction manager method; it only answers with an XA_OK reply built from
     * the request header.
     */
    private static AdminMessage forgetGlobalTransaction(GlobalTransactionMessage forget) {
        return createTxSuccessMessage(forget.getMetaHeader());
    }

    /**
     * Unlike prepare, commit and rollback, this overload stores the reply on the session without a
     * null check.
     */
    static AdminMessage forgetGlobalTransaction(JMSSession session, GlobalTransactionMessage forget) {
        AdminMessage reply = forgetGlobalTransaction(forget);
        session.setReply(reply);
        return reply;
    }


    /**
     * Any failure to resolve the connection or session gives a fail reply coded XAER_RMERR; commit
     * and rollback use XAER_RMFAIL for the same case.
     */
    private AdminMessage prepareGlobalTransaction(GlobalTransactionMessage prepare) {
        JMSSession session;
        try {
            JMSConnection connection = getJMSConnection(prepare.getConnectionID());
            session = connection.getSession(prepare.getSessionID());
            return prepareGlobalTransaction(session, prepare);
        } catch (JMSException e) {
            return createTxFailMessage(prepare.getMetaHeader(), new XAException(XAException.XAER_RMERR));
        }
    }

    /**
     * If the transaction manager already knows the xid, it is prepared directly. Otherwise the
     * session's current participant is detached and re-registered with start before preparing; if
     * the session has none, the reply is XA_RDONLY because there is nothing to prepare. The vote
     * from prepare goes in the integer flag, while failures use byte flag -1 plus an exception. If
     * session is null and no participant exists, prepare is still called, and its XAException
     * becomes the fail reply.
     */
    static AdminMessage prepareGlobalTransaction(JMSSession session, GlobalTransactionMessage prepare) {
        JMSXid xid = prepare.getXid();
        AdminMessage reply = null;
        try {
            XAParticipant participant = JMSTransactionManager.getInstance().getXAParticipant(xid);
            if (participant == null && session != null) {
                participant = session.detachCurrentParticipant(prepare);
                if (participant == null) {
                    reply = createTxReplyMessage(prepare, XAResource.XA_RDONLY);
                    session.setReply(reply);
                    return reply;
                }
                //Unsuspend the participant
                JMSTransactionManager.getInstance().start(xid, participant);
            }
            int result = JMSTransactionManager.getInstance().prepare(xid);
            reply = createTxReplyMessage(prepare, result);
        } catch (XAException xae) {
            reply = createTxFailMessage(prepare, xae);
        }
        if (session != null) {
            session.setReply(reply);
        }
        return reply;
    }

    private AdminMessage commitGlobalTransaction(GlobalTransactionMessage commit) {
        JMSSession session;
        try {
            JMSConnection connection = getJMSConnection(commit.getConnectionID());
            session = connection.getSession(commit.getSessionID());
            return commitGlobalTransaction(session, commit);
        } catch (JMSException e) {
            return createTxFailMessage(commit.getMetaHeader(), new XAException(XAException.XAER_RMFAIL));
        }
    }

    static AdminMessage commitGlobalTransaction(JMSSession session, GlobalTransactionMessage commit) {
        JMSXid xid = commit.getXid();
        // The request's boolean flag chooses one-phase commit; only that path looks for or
        // re-registers a participant.
        boolean onePhase = commit.getBooleanFlag();
        AdminMessage reply;
        try {
            if (onePhase) {
                XAParticipant participant = JMSTransactionManager.getInstance().getXAParticipant(xid);
                if (participant == null && session != null) {
                    participant = session.detachCurrentParticipant(commit);
                    // With no participant anywhere, a one-phase commit is answered as success,
                    // because there is no work to commit.
                    if (participant == null) {
                        reply = createTxSuccessMessage(commit);
                        session.setReply(reply);
                        return reply;
                    }
                    //Unsuspend the participant
                    JMSTransactionManager.getInstance().start(xid, participant);
                }
                JMSTransactionManager.getInstance().commitOnePhase(xid);
            } else {
                // Two-phase commit goes straight to the manager, which must already hold the
                // prepared xid; otherwise its XAException becomes a fail reply.
                JMSTransactionManager.getInstance().commit(xid);
            }
            reply = createTxSuccessMessage(commit);
        } catch (XAException xae) {
            reply = createTxFailMessage(commit, xae);
        }
        if (session != null) {
            session.setReply(reply);
        }
        return reply;
    }


    private AdminMessage rollbackGlobalTransaction(GlobalTransactionMessage rollback) {
        JMSSession session;
        try {
            JMSConnection connection = getJMSConnection(rollback.getConnectionID());
            session = connection.getSession(rollback.getSessionID());
            return rollbackGlobalTransaction(session, rollback);
        } catch (JMSException e) {
            return createTxFailMessage(rollback.getMetaHeader(), new XAException(XAException.XAER_RMFAIL));
        }
    }
    /**
     * Same participant lookup as one-phase commit: a known xid is rolled back directly, a detached
     * session participant is re-registered first, and no participant at all is answered as
     * success.
     */
    static AdminMessage rollbackGlobalTransaction(JMSSession session, GlobalTransactionMessage rollback) {
        JMSXid xid = rollback.getXid();
        AdminMessage reply;
        try {
            XAParticipant participant = JMSTransactionManager.getInstance().getXAParticipant(xid);
            if (participant == null && session != null) {
                participant = session.detachCurrentParticipant(rollback);
                if (participant == null) {
                    reply = createTxSuccessMessage(rollback);
                    session.setReply(reply);
                    return reply;
                }
                //Unsuspend the participant
                JMSTransactionManager.getInstance().start(xid, participant);
            }
            JMSTransactionManager.getInstance().rollback(xid);
            reply = createTxSuccessMessage(rollback);
        } catch (XAException xae) {
            reply = createTxFailMessage(rollback, xae);
        }
        if (session != null) {
            session.setReply(reply);
        }
        return reply;
    }

    /**
     * The request message is returned as the reply, carrying either the recovered xid list or the
     * wrapped exception; every exception, checked or not, is caught here.
     */
    private static AdminMessage recoverGloabalTransaction(GlobalTransactionRecoverMessage recover) {
        try {
            recover.setXidList(JMSTransactionManager.getInstance().recover());
        } catch (Exception e) {
            JMSException ex = JMSExceptionFactory.createJMSException("failed to recover", e);
            recover.setException(ex);
        }
        return recover;
    }

    static AdminMessage recoverGloabalTransaction(JMSSession session, GlobalTransactionRecoverMessage recover) {
        AdminMessage reply = recoverGloabalTransaction(recover);
        session.setReply(reply);
        return reply;
    }

    /**
     * Unless the client ID is fixed, the entry ID is appended so the same client ID from different
     * clients stays distinct: "orders" on entry 42 becomes "orders.42". A null client ID stays
     * null. A null user name gives an anonymous subject, and a subject creation failure becomes a
     * JMSSecurityException linking the cause.
     */
    private AdminMessage createConnection(CreateConnectionMessage create) throws JMSException {
        String clientID = create.getClientID();
        if (clientID != null && !create.isFixedClientID()) {
            clientID = clientID + '.' + this.id;
        }
        try {
            this.subject = (create.getUserName() == null) ?
                    Subject.makeAnonymousSubject() : Subject.makeSubject(create.getUserName(), create.getPassword());
        } catch (Exception e) {
            JMSSecurityException secEx = new JMSSecurityException(e.getMessage());
            secEx.setLinkedException(e);
            throw secEx;
        }

        authorize(this.subject, JMSResource.CONNECT_PERMISSION);

        // The client ID is registered before an ID is allocated, so a failure in registerClientID
        // leaves the sequencer untouched.
        ConnectionManager.registerClientID(clientID, this);
        int connectionID;
        // A recovered connection keeps its old ID and moves the sequencer up to at least that ID.
        // For example, with the sequencer at 3 and a recovered ID of 7, it is set to 7, so later
        // fresh IDs follow on from 7 instead of colliding with it.
        if (create.isRecovered()) {
            connectionID = create.getConnectionID();
            sequencer.set(Math.max(connectionID, sequencer.get()));
        } else {
            connectionID = sequencer.getNextValue();
        }
        JMSConnection connection = new JMSConnection(this, clientResource, clientID, connectionID);
        registerConnection(connectionID, connection);
        // The target and the allocated ID are written onto the request before the reply is built
        // from its header, so the reply carries them.
        create.setTargetID(MetaHeader.CONNECTION);
        create.setAllocatedConnectionID(connectionID);
        AdminMessage reply = MessageUtil.createAdminMessage(create.getMetaHeader());
        // Recovered connections get a direct reply; the reply is also stored on the connection.
        reply.setDirect(create.isRecovered());
        connection.setReply(reply);
        return reply;
    }

    /**
     * A JMSContext asks for a connection with a fixed client ID and a session at once; the reply
     * carries both IDs.
     */
    private AdminMessage createContext(CreateContextMessage create) throws JMSException {
        // Going through createConnection with a fixed client ID keeps the ID unsuffixed; the
        // session is then created on the connection just registered, using the connection ID read
        // back from the reply.
        CreateConnectionMessage connect = new CreateConnectionMessage(create.getMetaHeader());
        connect.setClientID(create.getClientID());
        connect.setFixedClientID(true);
        connect.setUserName(create.getUserName());
        connect.setPassword(create.getPassword());
        AdminMessage reply = createConnection(connect);
        reply.setTargetID(MetaHeader.SESSION);
        reply.setSessionID(getJMSConnection(reply.getConnectionID()).createSession(create.getAckMode()));
        return reply;
    }

    /**
     * Creates a temporary or transient destination.
     * @param command
     * @return
     * @throws JMSException
     */
    private AdminMessage createDynamicDestination(CreateDestinationMessage command) throws JMSException {
        String destName = command.getDestName();
        String exportName = command.getExportName();
        String brokerName = command.getBrokerName();

        // A null broker name is accepted; only a name that differs from this broker's is rejected.
        if (brokerName != null && !brokerName.equals(this.brokerName)) { //server misrouted
            throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._4243, 3);
        }

        // Uses the subject kept from the last createConnection; with security checks off,
        // authorize returns before the subject is used.
        authorize(subject, JMSResource.DESTINATION_PERMISSION);
        // Destination creation runs under the code subject, and the finally block always logs it
        // out, whether creation succeeds or throws.
        SecurityCommonService.loginCodeSubjectWithRuntimeException();
        try {
            // Rejects a name or export name that is already in use before anything is created.
            DestinationUtil.validateExistedDestination(destName, exportName);
            // A queue request maps to destination type 81, and any other request to type 84.
            byte destType = command.isQueue() ? (byte) 81 : (byte) 84;
            JeusDestination jeusDestination = DestinationFactory.createDestination(destType, destName, exportName, command.getMultipleReceiver());
            jeusDestination.setDynamic(true);
            DestinationUtil.createDestinationManager(jeusDestination);
            return MessageUtil.createAdminMessage(command.getMetaHeader());
        } catch (JMSException je) {
            if (LogUtils.isLoggable(logger, JeusMessage_JMS5._5684_LEVEL)) { LogUtils.log(logger, JeusMessage_JMS5._5684_LEVEL, JeusMessage_JMS5._5684, je); }
            throw je;
        } catch (Exception e) {
            if (LogUtils.isLoggable(logger, JeusMessage_JMS5._5684_LEVEL)) { LogUtils.log(logger, JeusMessage_JMS5._5684_LEVEL, JeusMessage_JMS5._5684, e); }
            throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._4245, e);
        } finally {
            SecurityCommonService.logoutWithRuntimeException();
        }
    }

    /**
     * The fail reply pairs byte flag -1 with the XAException wrapped as a JMSException; the
     * MetaHeader overload is used when the request could not be resolved to a session.
     */
    private static AdminMessage createTxFailMessage(MetaHeader header, XAException xae) {
        JMSException ex = JMSExceptionFactory.createJMSException(xae.getMessage(), xae);
        AdminMessage reply = createTxReplyMessage(header, (byte) -1);
        reply.setException(ex);
        return reply;
    }

    private static AdminMessage createTxFailMessage(AdminMessage request, XAException xae) {
        JMSException ex = JMSExceptionFactory.createJMSException(xae.getMessage(), xae);
        AdminMessage reply = createTxReplyMessage(request, (byte) -1);
        reply.setException(ex);
        return reply;
    }

    private static AdminMessage createTxSuccessMessage(MetaHeader header) {
        return createTxReplyMessage(header, (byte)XAResource.XA_OK);
    }

    private static AdminMessage createTxSuccessMessage(AdminMessage request) {
        return createTxReplyMessage(request, (byte)XAResource.XA_OK);
    }

    /**
     * The byte overloads carry the success or fail marker; the int overload further down carries
     * prepare's vote.
     */
    private static AdminMessage createTxReplyMessage(MetaHeader header, byte flag) {
        AdminMessage reply = MessageUtil.createXAReplyMessage(header);
        reply.setByteFlag(flag);
        return reply;
    }

    private static AdminMessage createTxReplyMessage(AdminMessage request, byte flag) {
        AdminMessage reply = MessageUtil.createXAReplyMessage(request);
        reply.setByteFlag(flag);
        return reply;
    }

    /**
     * Used only for prepare results, which travel in the integer flag rather than the byte flag.
     */
    private static AdminMessage createTxReplyMessage(AdminMessage request, int flag) {
        AdminMessage reply = MessageUtil.createXAReplyMessage(request);
        reply.setIntegerFlag(flag);
        return reply;
    }

    private void authorize(Object subject, Permission perm) throws JMSException {

        // When the channel does not check security, every permission is granted without logging
        // in.
        if (!channel.isCheckSecurity()) {
            return;
        }

        try {
            // Any failure, including the Subject cast, the login or a denied permission, is turned
            // into a JMSSecurityException linking the cause; the finally block logs out even on
            // success, and a logout failure is swallowed so it cannot hide the result.
            SecurityCommonService.loginDefault((Subject)subject);
            SecurityCommonService.checkPermission(perm);
        } catch (Exception e) {
            JMSSecurityException secEx = new JMSSecurityException(e.getMessage());
            secEx.setLinkedException(e);
            throw secEx;
        } finally {
            try {
                //logout 까지 해야함.
                SecurityCommonService.logout();
            } catch (Exception ex) {
                //Ignore
            }
        }
    }


    /**
     * Serial handler for client-wide messages: process always returns true after handling, and
     * every failure path ends in a failed reply to the sender.
     */
    private class MessageHandlerImpl extends MessageSerialExecutable<MessageContainer> implements MessageHandler {
        /**
         * MessageSerialExecutable.process
         */
        @Override
        public boolean process(MessageContainer packet) throws Exception {
            handleMessage(packet);
            return true;
        }

        /**
         * MessageSerialExecutable.exceptionOccurred
         */
        @Override
        public void exceptionOccurred(MessageContainer packet, JMSException e) {
            handleException(packet, e);
        }

        @Override
        public void handleException(MessageContainer packet, JMSException e) {
            if (LogUtils.isLoggable(logger, JeusMessage_JMS5._5685_LEVEL)) { LogUtils.log(logger, JeusMessage_JMS5._5685_LEVEL, JeusMessage_JMS5._5685, e); }
            sendFailedReply(packet, e);
        }

        /**
         * MessageSerialExecutable.executionFailed
         */
        @Override
        public void executionFailed(MessageContainer packet, Throwable t) {
            // Unexpected throwables are logged and wrapped in a JMSException before the failed
            // reply is sent.
            if (LogUtils.isLoggable(logger, JeusMessage_JMS5._5686_LEVEL)) { LogUtils.log(logger, JeusMessage_JMS5._5686_LEVEL, JeusMessage_JMS5._5686, t); }
            JMSException ex = JMSExceptionFactory.createJMSException(JeusMessage_JMS._4246, t);
            sendFailedReply(packet, ex);
        }

        /**
         * MessageHandler.handleMessage
         */
        @Override
        public void handleMessage(MessageContainer packet) throws JMSException {
            // Every packet is cast to AdminMessage, because only client-wide admin targets reach
            // this handler. A reply is sent only when the entry is open, a result exists and the
            // packet expects a reply.
            AdminMessage result = handleAdminMessage((AdminMessage)packet);
            if (!closed.get() && result != null && packet.isRequestMessage()) {
                sendReplyMessage(result);
            }
        }

        private AdminMessage handleAdminMessage(AdminMessage message) throws JMSException {
            // The operation ID selects the admin action; an unknown ID throws, and the exception
            // text includes the ID in decimal form.
            switch (message.getOperationID()) {
                case 8:
                    return createConnection((CreateConnectionMessage)message);
                case 15:
                    return createContext((CreateContextMessage)message);
                case 6:
                    return shutdownByClient(message);
                case 48:
                    returnBack((SingleMessageHandleEvent)message);
                    return message;
                case 64:
                    returnBack((MultipleMessageHandleEvent)message);
                    return message;
                case 17:
                    return createDynamicDestination((CreateDestinationMessage)message);
                case 98:
                    return prepareGlobalTransaction((GlobalTransactionMessage)message);
                case 99:
                    return commitGlobalTransaction((GlobalTransactionMessage)message);
                case 100:
                    return rollbackGlobalTransaction((GlobalTransactionMessage)message);
                case 101:
                    return forgetGlobalTransaction((GlobalTransactionMessage)message);
                case 102:
                    return recoverGloabalTransaction((GlobalTransactionRecoverMessage)message);
                case 27:
                    return deliverPendingResponses(message);
                default:
                    throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._3100, Byte.toString(message.getOperationID()));
            }
        }

        @Override
        public String toString() {
            // Shows the pending work count, for example "c1.RCV.QUEUE[3]" for entry c1 with three
            // queued messages.
            return name + ".RCV.QUEUE[" + size() + ']';
        }
    }

    /**
     * The counter goes up even when the ID replaces an existing entry; it needs start to have set
     * connsCount.
     */
    void registerConnection(int connectionID, JMSConnection connection) {
        connections.put(connectionID, connection);
        connsCount.increase();
    }

    public void deregisterClientChannel() {

    }

    /**
     * clear all resource.
     */
    public synchronized void clearResource() {
        // Only the MBean is removed here; connections are handled by the shutdown paths.
        deregisterMBean();
    }

    /**
     * The counter goes down even when the ID was not present.
     */
    public void deregisterConnection(int connectionID) {
        connections.remove(connectionID);
        connsCount.decrease();
    }

    /**
     * Connection stats are added to both the channel MBean and this client's holder, and
     * deregisterConnectionStats removes them from both in the same order.
     */
    public synchronized void registerConnectionStats(JMSConnectionStatsHolder connStats) {
        channel.getMBean().addJMSConnectionStats(connStats);
        stats.addJMSConnectionStats(connStats);
    }

    public synchronized void deregisterConnectionStats(JMSConnectionStatsHolder connStats) {
        channel.getMBean().removeJMSConnectionStats(connStats);
        stats.removeJMSConnectionStats(connStats);
    }

    public abstract String createName();

    public abstract String getRemoteAddress();

    public long getStartTime() {
        // The start time comes from the connection-count statistic, so it is available only after
        // start.
        return connsCount.getStartTime();
    }

    public String getDigest() {
        // For example, entry c1 with remote text R and two connections gives "c1[R] 2 connection".
        return name + '[' + getRemoteAddress() + "] " + connections.size() + " connection";
    }

    @Override
    public String toString() {
        return name;
    }
}
