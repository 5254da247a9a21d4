package jeus.jms.client.facility.connection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import javax.jms.ConnectionConsumer;
import javax.jms.ConnectionMetaData;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.JMSSecurityException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueSession;
import javax.jms.ServerSessionPool;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;

import jeus.jms.client.JMSServerEntry;
import jeus.jms.client.facility.ClientFacility;
import jeus.jms.client.facility.ClientFacilityStatus;
import jeus.jms.client.facility.TemporaryDestinationManager;
import jeus.jms.client.facility.TemporaryQueueManager;
import jeus.jms.client.facility.TemporaryTopicManager;
import jeus.jms.client.facility.consumer.ConnectionConsumerFacility;
import jeus.jms.client.facility.consumer.ConsumerFacility;
import jeus.jms.client.facility.consumer.DurableConnectionConsumer;
import jeus.jms.client.facility.consumer.JeusConnectionConsumer;
import jeus.jms.client.facility.consumer.JeusLocalMessageConsumer;
import jeus.jms.client.facility.session.AbstractSession;
import jeus.jms.client.facility.session.JeusSession;
import jeus.jms.client.facility.session.SessionFacility;
import jeus.jms.client.util.ClientMessageSerialExecutable;
import jeus.jms.client.util.FineGrainedExceptionListener;
import jeus.jms.common.JMSEntry;
import jeus.jms.common.destination.DestinationIdentity;
import jeus.jms.common.destination.JeusTemporaryQueue;
import jeus.jms.common.destination.JeusTemporaryTopic;
import jeus.jms.common.destination.TemporaryDestination;
import jeus.jms.common.message.ClientMessage;
import jeus.jms.common.message.LinkedAdminMessage;
import jeus.jms.common.message.MessageContainer;
import jeus.jms.common.message.MessageID;
import jeus.jms.common.message.MessageUtil;
import jeus.jms.common.message.MetaHeader;
import jeus.jms.common.message.admin.AdminMessage;
import jeus.jms.common.message.admin.AdminMessageConstants;
import jeus.jms.common.message.admin.CreateConnectionMessage;
import jeus.jms.common.message.admin.MessageHandleEvent;
import jeus.jms.common.message.admin.MessageManagementMessage;
import jeus.jms.common.message.admin.MultipleMessageHandleEvent;
import jeus.jms.common.message.admin.SetClientIDMessage;
import jeus.jms.common.message.admin.SingleMessageHandleEvent;
import jeus.jms.common.util.JMSExceptionFactory;
import jeus.jms.common.util.JMSSyncRequest;
import jeus.jms.common.util.MessageHandler;
import jeus.jms.common.util.SerialExecutor;
import jeus.jms.common.util.log.JeusMessage_JMS;
import jeus.jms.common.util.log.JeusMessage_JMS2;
import jeus.jms.common.util.log.LogUtils;
import jeus.util.AtomicBoundedInteger;
import jeus.util.logging.JeusLogger;

/**
 * JeusConnection class for JMS Connection or QueueConnection or
 * TopicConnection.
 * 
 * This class is primary container of the other client facility.
 * 
 * In the handleMessage(), AdminMessages are handled by handleAdminMessage,
 * and ClientMessages are dispatched by serial execution.
 * 
 * @see jeus.jms.client.facility.ClientFacility
 * @see javax.jms.QueueConnection
 * @see javax.jms.TopicConnection
 * @see jeus.jms.common.message.ClientMessage
 * @see jeus.jms.common.message.admin.AdminMessage
 * @see jeus.jms.common.message.LinkedAdminMessage
 */
public class JeusConnection implements ConnectionFacility, QueueConnection,
		TopicConnection {
	protected static final JeusLogger logger = LogUtils
			.getLogger(JeusConnection.class);

	/**
	 * The callbacks named in the error a JMSContext gives when it is used from its own callback.
	 */
	public static final String ON_MESSAGE_CONTEXT = "MessageListener.onMessage";
	public static final String ON_COMPLETE_CONTEXT = "CompletionListener.onCompletion";

	protected final int type; // connection type

	private String clientID;

	private final boolean fixed;

	private int connectionID = -1;

	private final ClientFacilityStatus status;

	private String userName;

	private String password;

	/*
	 * Flag indicating that the client ID can be assigned to.
	 */
	private boolean registable;

	private String connectionName;

	/*
	 * Listener who receiving asynchronous message from the JEUS server
	 */
	private ExceptionListener exceptionListener;

	/*
	 * To create local message iID. See @getNextMessageID
	 */
	private AtomicBoundedInteger sequence;

	/*
	 * Handles messages sent to temporary destinations.
	 */
	private MessageHandlerImpl tempDestHandler;

	private SerialExecutor executor;

	/**
	 * Library Client uses entry to manage client visible settings associated
	 * with the admin client. like RequestBlockingTime See @getRequestBlockingTime
	 */
	protected final JMSServerEntry entry;

	/**
	 * Sessions keyed by session ID.
	 */
	protected Hashtable<Integer, AbstractSession> sessions;

	/**
	 * Connection consumers keyed by consumer ID.
	 */
	private Hashtable<Integer, ConnectionConsumerFacility> consumers; // connectionConsumerID

	/**
	 * Temporary destination managers keyed by temporary destination.
	 */
	private Hashtable<TemporaryDestination, TemporaryDestinationManager> temporaries;

	/**
	 * Constructor.
	 * 
	 * @param entry
	 *            JMS Server Entry
	 * @param clientID
	 *            clientID
	 * @param fixed
	 *            boolean flag whether fixed
	 * @param type
	 *            connection type
	 */
	public JeusConnection(JMSServerEntry entry, String clientID, boolean fixed,
			int type) {
		this.entry = entry;
		this.type = type;
		this.clientID = clientID;
		this.fixed = fixed;
		this.status = entry.createClientFacilityStatus();
	}

	/**
	 * Constructor with the default connection type.
	 * 
	 * @param entry
	 *            JMS Server Entry
	 * @param clientID
	 *            clientID
	 * @param fixed
	 *            boolean flag whether fixed
	 */
	public JeusConnection(JMSServerEntry entry, String clientID, boolean fixed) {
		// The default type 120 is neither the queue type 81 nor the topic type 84.
		this(entry, clientID, fixed, 120);
	}

	/**
	 * Constructor of a JMSContext's connection, which the broker creates with the context's
	 * session (see createConnection(int)).
	 */
	public JeusConnection(JMSServerEntry entry, String clientID, int type,
			String userName, String password) {
		this(entry, clientID, true, type);
		this.userName = userName;
		this.password = password;
	}

	/**
	 * Return the connection ID as the facility ID.
	 */
	public int getFacilityID() {
		return connectionID;
	}

	/**
	 * Create client facility status.
	 * 
	 * @return client facility status
	 */
	public ClientFacilityStatus createClientFacilityStatus() {
		return entry.createClientFacilityStatus();
	}

	/**
	 * Create connection according to username and password.
	 * 
	 * @param userName
	 *            username
	 * @param password
	 *            password
	 * @throws JMSException
	 *             jms exception
	 */
	public void createConnection(String userName, String password)
			throws JMSException {
		this.userName = userName;
		this.password = password;

		// Security and other JMS exceptions pass through unchanged. Any other exception is wrapped
		// as _4200.
		try {
			createFacility();
		} catch (JMSSecurityException secEx) {
			throw secEx;
		} catch (JMSException jmsEx) {
			throw jmsEx;
		} catch (Exception ex) {
			throw JMSExceptionFactory.createJMSException(
					JeusMessage_JMS._4200, ex);
		}
	}

	/**
	 * Return the JMS server entry.
	 */
	public JMSEntry getEntry() {
		return entry;
	}

	/**
	 * Return the request blocking time of the entry.
	 * 
	 * @return request blocking time
	 */
	public long getRequestBlockingTime() {
		return entry.getRequestBlockingTime();
	}

	public void setRequestBlockingTime(long requestBlockingTime) {
		entry.setRequestBlockingTime(requestBlockingTime);
	}

	public long getReconnectPeriod() {
		return entry.getReconnectPeriod();
	}

	public void setReconnectPeriod(long reconnectPeriod) {
		entry.setReconnectPeriod(reconnectPeriod);
	}

	public long getReconnectInterval() {
		return entry.getReconnectInterval();
	}

	public void setReconnectInterval(long reconnectInterval) {
		entry.setReconnectInterval(reconnectInterval);
	}

	public boolean isReconnectEnabled() {
		return entry.isReconnectEnabled();
	}

	public void setReconnectEnabled(boolean isReconnectEnabled) {
		entry.setReconnectEnabled(isReconnectEnabled);
	}

	public boolean isFailoverEnabled() {
		return entry.isFailoverEnabled();
	}

	/**
	 * Returns false if not ready, closed or closing, or as soon as any session or consumer
	 * declines. Sessions are asked before consumers.
	 */
	public boolean checkReconnect(boolean ready) {
		if (! ready) {
			return false;
		}

		if (isClosed() || isClosePrepared()) {
			return false;
		}

		{
			Iterator it = sessions.values().iterator();
			while (it.hasNext()) {
				ClientFacility session = (ClientFacility) it.next();
				if (! session.checkReconnect(ready)) {
					return false;
				}
			}
		}

		{
			Iterator it = consumers.values().iterator();
			while (it.hasNext()) {
				ClientFacility consumer = (ClientFacility) it.next();
				if (! consumer.checkReconnect(ready)) {
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * To connect within the client side, to create a connection message from
	 * the Client.
	 * 
	 * To register this connection as a client in the mapping table of the
	 * initializer is complete.
	 */
	public void createFacility() throws JMSException {
		CreateConnectionMessage create = createConnectionMessage(false);
		AdminMessage reply = sendAndWaitReply(create);
		connectionID = reply.getConnectionID();

		// A non-fixed client ID gets the server-assigned connection ID appended, so "app" on
		// connection 5 becomes "app.5". This must follow the reply and precede initialize(), which
		// builds the connection name from the client ID.
		if (clientID != null && ! fixed) {
			clientID = clientID + "." + connectionID;
		}

		// initialize() creates the executor, handler, sequence and the session, consumer and
		// temporary tables before the entry can reach this connection through registerConnection.
		// Most other methods use these fields, so they need createFacility() to have succeeded
		// first.
		initialize();
		entry.registerConnection(connectionID, this);
	}

	/**
	 * Binds the connection to the ID the broker gave it when it created a JMSContext.
	 */
	public void createConnection(int connectionID) {
		this.connectionID = connectionID;
		initialize();
		entry.registerConnection(connectionID, this);
	}

	private CreateConnectionMessage createConnectionMessage(boolean recover) {
		CreateConnectionMessage create = new CreateConnectionMessage();
		// Recovery messages go to the same target (7) used by sendAdminMessage, createAdminMessage
		// and createCloseMessage. A first create uses target 3.
		create.setTargetID(recover ? (byte) 7
				: (byte) 3);
		// This is -1 on the first create, because no ID has been assigned yet. On recovery it
		// carries the existing ID.
		create.setConnectionID(connectionID);
		create.setFixedClientID(fixed);
		create.setClientID(clientID);
		create.setUserName(userName);
		create.setPassword(password);
		create.setRecovered(recover);
		return create;
	}

	/*
	 * Initialization
	 */
	private void initialize() {
		executor = entry.getEndpointSerialExecutor();
		tempDestHandler = new MessageHandlerImpl();
		sequence = AtomicBoundedInteger.getIncrementor();

		sessions = new Hashtable<Integer, AbstractSession>(3);
		consumers = new Hashtable<Integer, ConnectionConsumerFacility>(3);
		temporaries = new Hashtable<TemporaryDestination, TemporaryDestinationManager>(
				3);
		registable = true;
		connectionName = entry.getName() + "." + getConnectionName();
		status.setInitiated();
	}

	/**
	 * Dispatch and perform an administration command message.
	 * 
	 * @param adminMessage
	 *            to use additional client set message
	 * @return reply admin message
	 * @throws JMSException
	 *             jms exception
	 */
	public AdminMessage sendAdminMessage(AdminMessage adminMessage)
			throws JMSException {
		checkPublic(adminMessage.getOperationID());
		adminMessage.setTargetID(MetaHeader.CONNECTION);
		return sendAndWaitReply(adminMessage);
	}

	private void checkPublic(byte opcode) throws JMSException {
		// Only negative operation IDs may pass through this public path. Any opcode of zero or
		// above is refused and named in the exception.
		if (opcode >= 0) {
			throw JMSExceptionFactory.createJMSException(
					JeusMessage_JMS._2571, AdminMessageConstants
							.getAdminMessageName(opcode));
		}
	}

	/**
	 * Return an internal name.
	 */
	protected String getConnectionName() {
		return "C" + connectionID + ((clientID == null) ? "" : "(" + clientID + ")");
	}

	/**
	 * Recover the connection and its sessions and consumers.
	 * 
	 * @param recovered
	 *            whether existing facility exists in the server
	 * @throws JMSException
	 *             jms exception
	 */
	public void recoverFacility(boolean recovered) throws JMSException {
		// The connection is recreated on the server before its sessions and consumers are
		// recovered.
		recoverConnection(recovered);
		recoverAttendents(recovered);
	}

	/**
	 * Try to suspend connection when a failover occurs {@inheritDoc}
	 */
	public void suspendFacility() throws JMSException {
		// session
		{
			// The values are copied to an array before the loop. A facility can then deregister
			// itself during the call without breaking iteration over the Hashtable's fail-fast
			// view.
			ClientFacility[] array = sessions.values().toArray(
					new SessionFacility[sessions.size()]);
			for (ClientFacility fc : array) {
				fc.suspendFacility();
			}
		}

		// consumer
		{
			ClientFacility[] array = consumers.values().toArray(
					new ConsumerFacility[consumers.size()]);
			for (ClientFacility fc : array) {
				fc.suspendFacility();
			}
		}
	}

	/**
	 * Try to resume connection when a failover occurs {@inheritDoc}
	 */
	public void resumeFacility() throws JMSException {
		// session
		{
			ClientFacility[] array = sessions.values().toArray(
					new SessionFacility[sessions.size()]);
			for (ClientFacility fc : array) {
				fc.resumeFacility();
			}
		}

		// consumer
		{
			ClientFacility[] array = consumers.values().toArray(
					new ConsumerFacility[consumers.size()]);
			for (ClientFacility fc : array) {
				fc.resumeFacility();
			}
		}
	}

	/**
	 * Replays the last known started or stopped state as a recovery call. If the status is
	 * neither, nothing is sent.
	 */
	public void recoverStatus() throws JMSException {
		if (isStarted()) {
			startFacility(true);
		} else if (isStopped()) {
			stopFacility(true);
		}
	}

	private void recoverConnection(boolean recovered) throws JMSException {
		// When the server still holds this connection, no recreate message is sent. Sessions and
		// consumers are still recovered by recoverAttendents.
		if (recovered) {
			return;
		}

		CreateConnectionMessage message = createConnectionMessage(true);
		// The direct flag reaches the entry, because sendAndWaitReply passes packet.isDirect().
		message.setDirect(true);
		sendAndWaitReply(message, entry.getRequestBlockingTime());
		if (LogUtils.isLoggable(logger, JeusMessage_JMS2._2551_LEVEL)) {
			LogUtils.log(logger, JeusMessage_JMS2._2551_LEVEL,
					JeusMessage_JMS2._2551, entry, this);
		}
	}

	private void recoverAttendents(boolean recovered) throws JMSException {
		// session
		{
			ClientFacility[] array = sessions.values().toArray(
					new SessionFacility[sessions.size()]);
			for (ClientFacility fc : array) {
				fc.recoverFacility(recovered);
			}
		}

		// consumer
		{
			ClientFacility[] array = consumers.values().toArray(
					new ConsumerFacility[consumers.size()]);
			for (ClientFacility fc : array) {
				fc.recoverFacility(recovered);
			}
		}
	}

	/**
	 * Message handler.
	 * 
	 * @param packet
	 *            received message
	 * @exception JMSException
	 *                occurs when handling packet.
	 */
	public void handleMessage(MessageContainer packet) throws JMSException {
		if (LogUtils.isLoggable(logger, JeusMessage_JMS2._2552_LEVEL)) {
			LogUtils.log(logger, JeusMessage_JMS2._2552_LEVEL,
					JeusMessage_JMS2._2552, packet, this);
		}

		// Admin messages are handled on the calling thread. Client messages are prepared and then
		// handed to the entry's serial executor for the temporary destination handler.
		if (packet.isAdminMessage()) {
			handleAdminMessage((AdminMessage) packet);
			return;
		}

		ClientMessage message = (ClientMessage) packet;
		message.prepareMessage();
		executor.execute(tempDestHandler, message);
	}

	private void handleAdminMessage(AdminMessage packet) throws JMSException {
		switch (packet.getOperationID()) {
		// Only operation -49 (suspend) is accepted here. Any other admin message throws _2572.
		case -49:
			handleSuspend(packet);
			break;
		default:
			throw JMSExceptionFactory.createJMSException(
					JeusMessage_JMS._2572, packet);
		}
	}

	/**
	 * Collects the messages every session removes for the given destination and consumer. With
	 * none, the request packet itself is the reply. With one, the reply is a single event holding
	 * its ID. With more, it is a multiple event holding all of them.
	 */
	private void handleSuspend(AdminMessage packet) throws JMSException {
		MessageManagementMessage message = (MessageManagementMessage) packet;
		List<ClientMessage> removedMessages = new ArrayList<ClientMessage>();
		for (AbstractSession session : sessions.values()) {
			removedMessages.addAll(session.removeReceivedMessages(message
					.getDestinationName(), message.getConsumerID()));
		}
		AdminMessage reply = null;
		int size = removedMessages.size();
		if (size < 1) {
			reply = packet;
		} else if (size == 1) {
			reply = new SingleMessageHandleEvent(packet.getMetaHeader(),
					(byte) 48);
			((SingleMessageHandleEvent) reply)
					.setMessageID(removedMessages.get(0).getMessageID());
		} else {
			reply = new MultipleMessageHandleEvent(
					(byte) 64,
					packet.getMetaHeader(), removedMessages);
		}
		sendReply(reply);
	}

	/**
	 * Error and alert handling messages occurred when receiving. {@inheritDoc}
	 */
	public void handleException(MessageContainer packet, JMSException ex) {
		if (LogUtils.isLoggable(logger, JeusMessage_JMS2._2553_LEVEL)) {
			LogUtils.log(logger, JeusMessage_JMS2._2553_LEVEL,
					JeusMessage_JMS2._2553, packet, this, ex);
		}
	}

	/**
	 * Connection start
	 */
	public void start() throws JMSException {
		checkClosed();
		startFacility(false);
	}

	/**
	 * Start internal facility of connection according to recovery. {@inheritDoc}
	 */
	public void startFacility(boolean recover) throws JMSException {
		try {
			// Waiting for the status lock is bounded by the request blocking time. A timeout
			// throws _2573. An interrupt throws _2575 here and _2574 in stopFacility.
			if (! status.tryLock(entry.getRequestBlockingTime())) {
				throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._2573);
			}
		} catch (InterruptedException e) {
			throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._2575);
		}

		try {
			// A user start on a started connection does nothing. A recovery start always re-sends
			// the start message, because the server may have lost the state.
			if (! recover && status.isStarted()) {
				return;
			}

			if (! recover) {
				// The temporary destination handler is resumed only on a user start, not during
				// recovery.
				tempDestHandler.resume();
				fixClientID();
			}

			// The server is told to start before the attendants start. The status changes last, so
			// it is only marked started after both steps ran.
			sendStartMessage(recover);
			startAttendents(recover);
			status.setStarted(recover);
		} finally {
			status.unlock();
		}
	}

	private void sendStartMessage(boolean recover) throws JMSException {
		AdminMessage start = createAdminMessage(
				(byte) 4);
		start.setDirect(recover);
		sendNotifyMessage(start);
		if (LogUtils.isLoggable(logger, JeusMessage_JMS2._2554_LEVEL)) {
			LogUtils.log(logger, JeusMessage_JMS2._2554_LEVEL,
					JeusMessage_JMS2._2554, this);
		}
	}

	private void startAttendents(boolean recover) {
		// session
		Iterator it = sessions.values().iterator();
		while (it.hasNext()) {
			ClientFacility session = (ClientFacility) it.next();
			try {
				// One attendant's failure is only logged, so the rest still start and the
				// connection itself is still marked started.
				session.startFacility(recover);
			} catch (JMSException e) {
				if (LogUtils.isLoggable(logger, JeusMessage_JMS2._2555_LEVEL)) {
					LogUtils.log(logger, JeusMessage_JMS2._2555_LEVEL,
							JeusMessage_JMS2._2555, session, e);
				}
			}
		}

		// Consumer
		it = consumers.values().iterator();
		while (it.hasNext()) {
			ClientFacility consumer = (ClientFacility) it.next();
			try {
				consumer.startFacility(recover);
			} catch (JMSException e) {
				if (LogUtils.isLoggable(logger, JeusMessage_JMS2._2556_LEVEL)) {
					LogUtils.log(logger, JeusMessage_JMS2._2556_LEVEL,
							JeusMessage_JMS2._2556, consumer, e);
				}
			}
		}
	}

	/**
	 * Connection stop
	 */
	public void stop() throws JMSException {
		checkClosed();
		stopFacility(false);
	}

	/**
	 * Stop internal facility of connection according to recovery. {@inheritDoc}
	 */
	public void stopFacility(boolean recover) throws JMSException {
		try {
			if (! status.tryLock(entry.getRequestBlockingTime())) {
				throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._2573);
			}
		} catch (InterruptedException e) {
			throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._2574);
		}

		try {
			// A user stop does nothing if the connection was never started or is already stopped.
			// Recovery always re-sends the stop.
			if (! recover && ((! status.isStarted()) || status.isStopped())) {
				return;
			}

			if (! recover) {
				fixClientID();
			}

			sendStopMessage();
			stopAttendents(recover);
			status.setStoppedd(recover);
		} finally {
			status.unlock();
		}
		// The wait runs after the status lock is released, so other start or stop calls are not
		// blocked while consumers and sessions finish.
		waitFacility(recover);
	}

	/**
	 * Wait for the consumers and sessions of this connection according to
	 * recovery.
	 * 
	 * @param recover
	 *            whether called during recovery
	 * @throws JMSException
	 *             jms exception
	 */
	public void waitFacility(boolean recover) throws JMSException {
		// Consumers are waited on and stopped before sessions. Start goes the other way, sessions
		// before consumers.
		Iterator it = consumers.values().iterator();
		while (it.hasNext()) {
			ClientFacility consumer = (ClientFacility) it.next();
			try {
				consumer.waitFacility(recover);
			} catch (JMSException e) {
				if (LogUtils.isLoggable(logger, JeusMessage_JMS2._2558_LEVEL)) {
					LogUtils.log(logger, JeusMessage_JMS2._2558_LEVEL,
							JeusMessage_JMS2._2558, consumer, e);
				}
			}
		}

		it = sessions.values().iterator();
		while (it.hasNext()) {
			ClientFacility session = (ClientFacility) it.next();
			try {
				session.waitFacility(recover);
			} catch (JMSException e) {
				if (LogUtils.isLoggable(logger, JeusMessage_JMS2._2557_LEVEL)) {
					LogUtils.log(logger, JeusMessage_JMS2._2557_LEVEL,
							JeusMessage_JMS2._2557, session, e);
				}
			}
		}
	}

	private void stopAttendents(boolean recover) {
		Iterator it = consumers.values().iterator();
		while (it.hasNext()) {
			ClientFacility consumer = (ClientFacility) it.next();
			try {
				consumer.stopFacility(recover);
			} catch (JMSException e) {
				if (LogUtils.isLoggable(logger, JeusMessage_JMS2._2558_LEVEL)) {
					LogUtils.log(logger, JeusMessage_JMS2._2558_LEVEL,
							JeusMessage_JMS2._2558, consumer, e);
				}
			}
		}

		it = sessions.values().iterator();
		while (it.hasNext()) {
			ClientFacility session = (ClientFacility) it.next();
			try {
				session.stopFacility(recover);
			} catch (JMSException e) {
				if (LogUtils.isLoggable(logger, JeusMessage_JMS2._2557_LEVEL)) {
					LogUtils.log(logger, JeusMessage_JMS2._2557_LEVEL,
							JeusMessage_JMS2._2557, session, e);
				}
			}
		}
	}

	/**
	 * Close unconditionally the connection after stopping.
	 */
	public void closeSilently() {
		// Stop failures are ignored, and closeInternal(false, null) sends no close message to the
		// server.
		if (isClosed()) {
			return;
		}

		try {
			stopFacility(false);
		} catch (JMSException ignore) {
		}
		closeInternal(false, null);
	}

	/**
	 * Close the connection internally. If not yet closed, the connection is
	 * marked close-prepared and the given close message, or a new one if
	 * requested, is sent to the server. Then the connection is deregistered
	 * from the entry and marked closed.
	 *
	 * @param sendCloseMessage
	 *            whether to let send close message to the server
	 * @param closeMessage
	 *            close message to send, or null
	 */
	public void closeInternal(boolean sendCloseMessage,
			LinkedAdminMessage closeMessage) {
		// The close message is only sent if the connection is not yet closed. Deregistration from
		// the entry and the closed mark happen either way.
		if (! isClosed()) {
			status.setClosePrepared();

			// A supplied close message takes precedence, and the flag is then ignored. With a null
			// message and false, nothing is sent.
			if (closeMessage != null) {
				sendAndWaitWhile(closeMessage);
			} else if (sendCloseMessage) {
				sendAndWaitWhile(createCloseMessage());
			}
		}

		entry.deregisterConnection(connectionID);
		entry.shutdownEmpty();
		status.setClosed();
	}

	/**
	 * Closing connection within client.
	 * 
	 * @param selfclose
	 *            whether this referenced itself
	 */
	public void closeFacility(boolean selfclose) throws JMSException {
		// Message senders are stopped before the closed check, so a self-close stops them even on
		// an already closed connection.
		stopMessageSendersInSession(selfclose);
		if (isClosed()) {
			return;
		}

		if (LogUtils.isLoggable(logger, JeusMessage_JMS2._2560_LEVEL)) {
			LogUtils.log(logger, JeusMessage_JMS2._2560_LEVEL,
					JeusMessage_JMS2._2560, this);
		}
		stopFacility(false);
		shutdown(true, createCloseMessage());
	}

	protected void stopMessageSendersInSession(boolean selfclose) {
		if (selfclose) {
			for (AbstractSession session : sessions.values()) {
				session.stopMessageSender();
			}
		}
	}

	/**
	 * Close the connection. If the entry is still trying to connect, the
	 * connect attempt is cancelled instead.
	 * 
	 * @throws JMSException
	 *             jms exception
	 */
	public void close() throws JMSException {
		if (LogUtils.isLoggable(logger, JeusMessage_JMS2._2559_LEVEL)) {
			LogUtils.log(logger, JeusMessage_JMS2._2559_LEVEL,
					JeusMessage_JMS2._2559, this);
		}
		// While the entry is still connecting, the attempt is cancelled instead, and
		// closeFacility() is not called at all.
		if (entry.tryToConnect()) {
			entry.cancelConnect();
		} else {
			closeFacility(true);
		}
	}

	/**
	 * Shut down the connection. If self-closing, all attendants are closed
	 * with the close message associated. When no sessions or consumers remain,
	 * the connection is closed internally.
	 * 
	 * @param selfclose
	 *            whether this referenced itself
	 * @param closeMessage
	 *            close message
	 */
	public void shutdown(boolean selfclose, LinkedAdminMessage closeMessage) {
		if (isClosed()) {
			return;
		}

		if (LogUtils.isLoggable(logger, JeusMessage_JMS2._2561_LEVEL)) {
			LogUtils.log(logger, JeusMessage_JMS2._2561_LEVEL,
					JeusMessage_JMS2._2561, this);
		}

		if (selfclose) {
			// The close message stays associated only while the attendants close. It is always
			// deassociated in finally, even if closing throws.
			LinkedAdminMessage.associateLinkedAdminMessage(closeMessage);
			try {
				closeAttendents();
			} finally {
				LinkedAdminMessage.deassociateLinkedAdminMessage();
			}
		}

		// The connection is only closed once every session and consumer has deregistered.
		// Otherwise the remaining sessions are logged and the connection stays open, not yet
		// marked closed.
		if (sessions.isEmpty() && consumers.isEmpty()) {
			closeInternal(true, closeMessage);
		} else if (LogUtils.isLoggable(logger, JeusMessage_JMS2._2562_LEVEL)) {
			LogUtils.log(logger, JeusMessage_JMS2._2562_LEVEL,
					JeusMessage_JMS2._2562, this, sessions.values());
		}
	}

	private void sendStopMessage() throws JMSException {
		AdminMessage stop = createAdminMessage(
				(byte) 5);
		// The stop message carries whether this connection is already closed.
		boolean closed = isClosed();
		stop.setBooleanFlag(closed);

		// older servers need a synchronous stop when closed
		if (closed && entry.isLessVersion(2, 4)) {
			JMSSyncRequest request = sendSyncRequest(stop);
			request.waitResult(getRequestBlockingTime());
		} else {
			sendNotifyMessage(stop);
		}
	}

	private LinkedAdminMessage createCloseMessage() {
		LinkedAdminMessage close = new LinkedAdminMessage(
				(byte) 6);
		close.setTargetID(MetaHeader.CONNECTION);
		return close;
	}

	/*
	 * Request server to close each facilities
	 */
	void closeAttendents() {
		// Closes connection consumers
		ConsumerFacility[] consumerFacilities = consumers
				.values()
				.toArray(new ConsumerFacility[consumers.size()]);
		for (ConsumerFacility facility : consumerFacilities) {
			try {
				facility.closeFacility(false);
			} catch (JMSException e) {
				if (LogUtils.isLoggable(logger, JeusMessage_JMS2._2565_LEVEL)) {
					LogUtils.log(logger, JeusMessage_JMS2._2565_LEVEL,
							JeusMessage_JMS2._2565, facility, e);
				}
			}
		}

		// Closes sessions
		SessionFacility[] sessionFacilities = sessions.values().toArray(
				new SessionFacility[sessions.size()]);
		for (SessionFacility facility : sessionFacilities) {
			try {
				facility.closeFacility(false);
			} catch (JMSException e) {
				if (LogUtils.isLoggable(logger, JeusMessage_JMS2._2564_LEVEL)) {
					LogUtils.log(logger, JeusMessage_JMS2._2564_LEVEL,
							JeusMessage_JMS2._2564, facility, e);
				}
			}
		}
	}

	/**
	 * Called when the consumer is closed, the relevant temporary destination
	 * manager will discard the consumer.
	 * 
	 * @param dest
	 *            temporary destination
	 * @param consumer
	 *            closed consumer
	 */
	public void consumerClosed(TemporaryDestination dest,
			JeusLocalMessageConsumer consumer) {
		TemporaryDestinationManager manager = findTemporaryDestinationManager((DestinationIdentity) dest);
		if (manager != null) {
			manager.removeConsumer(consumer);
		}
	}

	/**
	 * Get session facility specified by the session ID.
	 * 
	 * @param sessionID
	 *            session ID
	 * @return session corresponding to the session
	 * @throws JMSException
	 *             get session fail
	 */
	public SessionFacility getSessionFacility(int sessionID)
			throws JMSException {
		SessionFacility facility = sessions.get(new Integer(sessionID));
		if (facility == null) {
			throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._2578, sessionID);
		}
		return facility;
	}

	public Collection<AbstractSession> getSessions() {
		return sessions.values();
	}

	public ConnectionConsumerFacility getConnectionConsumerFacility(
			int consumerID) throws JMSException {
		ConnectionConsumerFacility facility = consumers.get(new Integer(
				consumerID));
		if (facility == null) {
			throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._2576, consumerID);
		}
		return facility;
	}

	/**
	 * Store mapping of session ID and session key.
	 * 
	 * @param sessionID
	 *            session ID
	 * @param session
	 *            session
	 * @see jeus.jms.client.facility.connection.ConnectionFacility#register(int,
	 *      javax.jms.Session)
	 */
	public void register(int sessionID, Session session) {
		// The session must be an AbstractSession, otherwise the cast throws ClassCastException. A
		// duplicate ID replaces the earlier entry.
		sessions.put(sessionID, (AbstractSession) session);
		if (LogUtils.isLoggable(logger, JeusMessage_JMS2._2566_LEVEL)) {
			LogUtils.log(logger, JeusMessage_JMS2._2566_LEVEL,
					JeusMessage_JMS2._2566, new Object[] { session, this });
		}
	}

	/**
	 * Remove the session with the given ID. {@inheritDoc}
	 */
	public void deregister(int sessionID) {
		Session session = sessions.remove(Integer.valueOf(sessionID));
		if (LogUtils.isLoggable(logger, JeusMessage_JMS2._2567_LEVEL)) {
			LogUtils.log(logger, JeusMessage_JMS2._2567_LEVEL,
					JeusMessage_JMS2._2567, new Object[] { session, this });
		}
	}

	/**
	 * Send the message back to the server through the entry.
	 * 
	 * @param message
	 *            to be injected into server
	 * @throws JMSException
	 *             cancel request fail
	 */
	public void sendBackMessage(ClientMessage message) throws JMSException {
		entry.sendBackMessage(message);
	}

	/*
	 * (non-Javadoc)
	 * @see javax.jms.QueueConnection#createTemporaryQueue()
	 */
	public JeusTemporaryQueue createTemporaryQueue() throws JMSException {
		checkClosed();
		// Temporary queues, temporary topics and message IDs share one sequence, so names are not
		// contiguous per kind, for example "JEUS_TEMPORARY_QUEUE12" and then
		// "JEUS_TEMPORARY_TOPIC13".
		String localName = "JEUS_TEMPORARY_QUEUE" + getSequenceNumber();
		JeusTemporaryQueue queue = new JeusTemporaryQueue(
				getLocalBrokerName(), localName, this);
		TemporaryQueueManager manager = new TemporaryQueueManager(queue);
		// Incoming messages for this destination only find a manager through this table.
		temporaries.put(queue, manager);
		return queue;
	}

	/*
	 * (non-Javadoc)
	 * @see javax.jms.TopicConnection#createTemporaryTopic()
	 */
	public JeusTemporaryTopic createTemporaryTopic() throws JMSException {
		checkClosed();
		String localName = "JEUS_TEMPORARY_TOPIC" + getSequenceNumber();
		JeusTemporaryTopic topic = new JeusTemporaryTopic(
				getLocalBrokerName(), localName, this);
		TemporaryTopicManager manager = new TemporaryTopicManager(topic);
		temporaries.put(topic, manager);
		return topic;
	}

	/**
	 * Find temporary destination manager.
	 * 
	 * @param dest
	 *            temporary destination
	 * @return temporary destination manager
	 */
	TemporaryDestinationManager findTemporaryDestinationManager(
			DestinationIdentity dest) {
		return temporaries.get(dest);
	}

	/**
	 * Return manager of temporary destination according to destination.
	 * 
	 * @param dest
	 *            temporary destination
	 * @return temporary destination manager
	 * @throws JMSException
	 *             JMSException
	 */
	public TemporaryDestinationManager getTemporaryDestinationManager(
			DestinationIdentity dest) throws JMSException {
		TemporaryDestinationManager manager = findTemporaryDestinationManager(dest);
		if (manager == null) {
			throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._2577, dest,
					3);
		}
		return manager;
	}

	/**
	 * Remove a temporary destination that has no attached consumer.
	 */
	public void removeTemporaryDestination(TemporaryDestination dest)
			throws JMSException {
		checkClosed();

		TemporaryDestinationManager manager = getTemporaryDestinationManager((DestinationIdentity) dest);
		// A temporary destination with an attached consumer cannot be removed. It stays in the
		// table and _3133 is thrown.
		if (manager.consumerAttatched()) {
			throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._3133,
					dest.getLocalName());
		}
		temporaries.remove(dest);
	}

	/*
	 * (non-Javadoc)
	 * @see javax.jms.Connection#createSession(boolean, int)
	 */
	public Session createSession(boolean transacted, int ackMode)
			throws JMSException {
		// Repeats the mapping done in checkInvalidAcknowlegeMode. The session takes this
		// connection's own type.
		ackMode = (! transacted) && ackMode == Session.SESSION_TRANSACTED ? Session.AUTO_ACKNOWLEDGE
				: ackMode;
		return createSession(transacted, ackMode, type);
	}

	public Session createSession(int sessionMode) throws JMSException {
		return createSession(sessionMode == Session.SESSION_TRANSACTED, sessionMode);
	}

	public Session createSession() throws JMSException {
		return createSession(false, Session.AUTO_ACKNOWLEDGE);
	}

	/**
	 * The session of a JMSContext, which the broker already created under the given ID.
	 */
	public Session createSession(int ackMode, int sessionID) throws JMSException {
		checkClosed();

		ackMode = checkInvalidAcknowlegeMode(ackMode == Session.SESSION_TRANSACTED, ackMode);
		JeusSession session = new JeusSession(this, ackMode, type, sessionID);
		session.createFacility();
		fixClientID();
		return session;
	}

	/**
	 * Whether no session or connection consumer is left, so that the last JMSContext sharing this
	 * connection may close it.
	 */
	public boolean isEmpty() {
		return sessions.isEmpty() && consumers.isEmpty();
	}

	/*
	 * Internal method for queue and topic
	 * 
	 * @see createSession()
	 */
	Session createSession(boolean transacted, int ackMode, int type)
			throws JMSException {
		checkClosed();

		ackMode = checkInvalidAcknowlegeMode(transacted, ackMode);
		JeusSession session = new JeusSession(this, ackMode, type);
		session.createFacility();
		// The client ID is frozen only after the session was created on the server. If
		// createFacility() throws, setClientID() still works.
		fixClientID();
		return session;
	}

	/*
	 * (non-Javadoc)
	 * @see javax.jms.QueueConnection#createQueueSession(boolean, int)
	 */
	public QueueSession createQueueSession(boolean transacted, int ackMode)
			throws JMSException {
		confirmQueue();
		// Queue sessions use type 81 and topic sessions 84. confirmQueue() rejects only
		// connections of type 84 and confirmTopic() only 81, so the default type 120 passes both.
		return (QueueSession) createSession(transacted, ackMode, 81);
	}

	/*
	 * (non-Javadoc)
	 * @see javax.jms.TopicConnection#createTopicSession(boolean, int)
	 */
	public TopicSession createTopicSession(boolean transacted, int ackMode)
			throws JMSException {
		confirmTopic();
		return (TopicSession) createSession(transacted, ackMode, 84);
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * javax.jms.Connection#createConnectionConsumer(javax.jms.Destination,
	 * java.lang.String, javax.jms.ServerSessionPool, int)
	 */
	public ConnectionConsumer createConnectionConsumer(Destination destination,
			String selector, ServerSessionPool sessionPool, int maxMessages)
			throws JMSException {
		checkClosed();

		JeusConnectionConsumer consumer = new JeusConnectionConsumer(this,
				destination, selector, sessionPool, maxMessages);
		consumer.createFacility();
		fixClientID();
		return consumer;
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * javax.jms.QueueConnection#createConnectionConsumer(javax.jms.Queue,
	 * java.lang.String, javax.jms.ServerSessionPool, int)
	 */
	public ConnectionConsumer createConnectionConsumer(Queue queue,
			String msgSelector, ServerSessionPool sessionPool, int maxMessages)
			throws JMSException {
		confirmQueue();
		return createConnectionConsumer((Destination) queue, msgSelector,
				sessionPool, maxMessages);
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * javax.jms.TopicConnection#createConnectionConsumer(javax.jms.Topic,
	 * java.lang.String, javax.jms.ServerSessionPool, int)
	 */
	public ConnectionConsumer createConnectionConsumer(Topic topic,
			String msgSelector, ServerSessionPool sessionPool, int maxMessages)
			throws JMSException {
		confirmTopic();
		return createConnectionConsumer((Destination) topic, msgSelector,
				sessionPool, maxMessages);
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * javax.jms.TopicConnection#createDurableConnectionConsumer(javax.jms.Topic
	 * , java.lang.String, java.lang.String, javax.jms.ServerSessionPool, int)
	 */
	public ConnectionConsumer createDurableConnectionConsumer(Topic topic,
			String subscriptionName, String messageSelector,
			ServerSessionPool sessionPool, int maxMessages)
			throws JMSException {
		confirmTopic();
		// Null arguments are reported before the closed check, so a closed connection with bad
		// arguments throws _4206.
		checkArgument(topic, sessionPool, subscriptionName);
		checkClosed();

		JeusConnectionConsumer consumer = new DurableConnectionConsumer(this,
				topic, subscriptionName, messageSelector, sessionPool,
				maxMessages);
		consumer.createFacility();
		fixClientID();
		return consumer;
	}

	/**
	 * Shared connection consumers (JMS 2.0) are not supported.
	 */
	public ConnectionConsumer createSharedConnectionConsumer(Topic topic,
			String subscriptionName, String messageSelector,
			ServerSessionPool sessionPool, int maxMessages)
			throws JMSException {
		throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._4243);
	}

	public ConnectionConsumer createSharedDurableConnectionConsumer(Topic topic,
			String subscriptionName, String messageSelector,
			ServerSessionPool sessionPool, int maxMessages)
			throws JMSException {
		throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._4243);
	}

	private void checkArgument(Topic topic, ServerSessionPool sessionPool,
			String subscriptionName) throws JMSException {
		if (topic == null || sessionPool == null || subscriptionName == null) {
			throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._4206);
		}
	}

	/*
	 * Send a notification without waiting for a reply
	 */
	public void sendNotifyMessage(MessageContainer packet) throws JMSException {
		// The notification is not answered, so any failure is not reported back to the caller.
		packet.setConnectionID(connectionID);
		entry.sendNotifyMessage(packet);
	}

	/*
	 * Send and wait for the reply, logging any failure
	 */
	public void sendAndWaitWhile(MessageContainer packet) {
		// Failures are logged and never thrown, so callers in the close paths always proceed.
		try {
			sendAndWaitReply(packet, getRequestBlockingTime());
		} catch (JMSException e) {
			if (LogUtils.isLoggable(logger, JeusMessage_JMS2._2568_LEVEL)) {
				LogUtils.log(logger, JeusMessage_JMS2._2568_LEVEL,
						JeusMessage_JMS2._2568, packet, e);
			}
		}
	}

	/*
	 * AdminMessage client requests
	 */
	public AdminMessage sendAndWaitReply(MessageContainer packet)
			throws JMSException {
		return sendAndWaitReply(packet, getRequestBlockingTime());
	}

	/*
	 * Instead of Async send, send this message and wait reply from broker.
	 */
	public AdminMessage sendAndWaitReply(MessageContainer packet, long timeout)
			throws JMSException {
		return sendAndWaitReply(packet, timeout, packet.isDirect());
	}

	/**
	 * Send request message and wait for the reply. An exception carried by
	 * the reply is thrown.
	 * 
	 * @param packet
	 *            message container
	 * @param timeout
	 *            reply wait time
	 * @param direct
	 *            whether direct message
	 * @return response to packet
	 * @throws JMSException
	 *             occurs when sending.
	 */
	public AdminMessage sendAndWaitReply(MessageContainer packet, long timeout,
			boolean direct) throws JMSException {

		// Every outgoing request is stamped with this connection's ID. Before createFacility()
		// completes, that ID is -1.
		packet.setConnectionID(connectionID);

		AdminMessage message = (AdminMessage) entry.sendAndWaitSyncRequest(
				packet, timeout, direct);

		// A failure reported by the server comes back inside the reply and is rethrown here as the
		// caller's exception.
		JMSException e = message.getException();
		if (e != null) {
			throw e;
		}
		return message;
	}

	public JMSSyncRequest sendSyncRequest(MessageContainer packet)
			throws JMSException {
		packet.setConnectionID(connectionID);
		return entry.sendSyncRequest(packet);
	}

	/**
	 * Sends a request whose reply goes to the handler (an asynchronous send).
	 */
	public void sendAsyncRequest(MessageHandler handler, MessageContainer packet)
			throws JMSException {
		packet.setConnectionID(connectionID);
		entry.sendAsyncRequest(handler, packet);
	}

	public void cancelSyncRequest(JMSSyncRequest request) {
		entry.cancelMessageRequest(request);
	}

	/*
	 * Send message to server
	 */
	void sendReply(MessageContainer packet) throws JMSException {
		packet.setConnectionID(connectionID);
		entry.sendReplyMessage(packet);
	}

	/*
	 * Add / Remove connection consumers
	 */
	public void addConsumer(int consumerID, ConsumerFacility consumer) {
		consumers.put(consumerID, (ConnectionConsumerFacility) consumer);
	}

	public void removeConsumer(int consumerID) {
		consumers.remove(new Integer(consumerID));
	}

	public MessageID getNextMessageID() {
		// An ID combines broker ID, entry ID, connection ID and the next local sequence value.
		return new MessageID(entry.getBrokerID(), entry.getId(),
				connectionID, getSequenceNumber());
	}

	/*
	 * Next local sequence number
	 */
	int getSequenceNumber() {
		return sequence.getNextValue();
	}

	/*
	 * (non-Javadoc)
	 * @see javax.jms.Connection#getClientID()
	 */
	public String getClientID() throws JMSException {
		checkClosed();
		return clientID;
	}

	/*
	 * (non-Javadoc)
	 * @see javax.jms.Connection#setClientID(java.lang.String)
	 */
	public void setClientID(String newClientID) throws JMSException {
		checkClosed();

		// Setting the current client ID again returns at once, even when the ID is already frozen.
		if (clientID != null && clientID.equals(newClientID)) {
			return;
		}

		// Once any of start, stop, session or consumer creation, getMetaData or the exception
		// listener accessors has called fixClientID(), a different client ID is rejected.
		if (! registable) {
			throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._4204, 1);
		}

		SetClientIDMessage message = new SetClientIDMessage(newClientID);
		message.setTargetID(MetaHeader.CONNECTION);
		// The server is asked first. The local ID and the name from getConnectionName() change
		// only if the reply carries no exception.
		sendAndWaitReply(message);

		clientID = newClientID;
		connectionName = entry.getName() + "." + getConnectionName();

		fixClientID();
	}

	public void fixClientID() {
		registable = false;
	}

	/*
	 * (non-Javadoc)
	 * @see javax.jms.Connection#getMetaData()
	 */
	public ConnectionMetaData getMetaData() throws JMSException {
		checkClosed();
		fixClientID();
		return new JeusConnectionMetaData();
	}

	/*
	 * (non-Javadoc)
	 * @see javax.jms.Connection#getExceptionListener()
	 */
	public ExceptionListener getExceptionListener() throws JMSException {
		checkClosed();
		fixClientID();
		return exceptionListener;
	}

	/*
	 * (non-Javadoc)
	 * @see javax.jms.Connection#setExceptionListener(javax.jms.ExceptionListener)
	 */
	public void setExceptionListener(ExceptionListener listener)
			throws JMSException {
		checkClosed();

		// A null listener is rejected, so an installed listener can be replaced but not cleared.
		if (listener == null) {
			throw JMSExceptionFactory.createJMSException(
					JeusMessage_JMS._2579, listener);
		}

		fixClientID();
		exceptionListener = listener;
	}

	/**
	 * Pass the exception to the listener if one is set. Fine grained
	 * exceptions are passed only to a FineGrainedExceptionListener.
	 * 
	 * @return whether the listener was notified
	 */
	public boolean exceptionOccurred(JMSException ex, boolean fine) {
		// With no listener, false is returned. Fine-grained exceptions go only to a
		// FineGrainedExceptionListener, so a plain listener sees only the coarse ones.
		if (exceptionListener != null
				&& (! fine || (exceptionListener instanceof FineGrainedExceptionListener))) {
			exceptionListener.onException(ex);
			return true;
		}
		return false;
	}

	protected void confirmQueue() throws JMSException {
		if (type == 84) {
			throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._4207, 1);
		}
	}

	protected void confirmTopic() throws JMSException {
		if (type == 81) {
			throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._4208, 1);
		}
	}

	/**
	 * Create admin message in which the target is broker by default.
	 * 
	 * @param opcode
	 *            oprerator code
	 * @return admin message
	 */
	private AdminMessage createAdminMessage(byte opcode) {
		AdminMessage admin = MessageUtil.createAdminMessage(opcode);
		admin.setTargetID(MetaHeader.CONNECTION);
		return admin;
	}

	protected void checkClosed() throws JMSException {
		if (status.isClosed()) {
			throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._4272, 1);
		}
	}

	/**
	 * Check acknowledge mode.
	 * 
	 * @param transacted
	 *            transactd
	 * @param ackMode
	 *            acknowledge mode
	 * @return checked model
	 * @throws JMSException
	 *             acknowledge mode is invalid
	 */
	protected int checkInvalidAcknowlegeMode(boolean transacted, int ackMode)
			throws JMSException {
		// A transacted session is always SESSION_TRANSACTED, whatever mode was passed. A
		// non-transacted SESSION_TRANSACTED becomes AUTO_ACKNOWLEDGE.
		ackMode = transacted ? Session.SESSION_TRANSACTED
				: (ackMode == Session.SESSION_TRANSACTED ?
						Session.AUTO_ACKNOWLEDGE
						: ackMode);

		// Besides the three standard non-transacted modes, -1 is also accepted. Any other value
		// throws _3126 with the mode as text.
		if (! transacted && ackMode != Session.AUTO_ACKNOWLEDGE
				&& ackMode != Session.CLIENT_ACKNOWLEDGE
				&& ackMode != Session.DUPS_OK_ACKNOWLEDGE
				&& ackMode != -1) {
			throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._3126,
					String.valueOf(ackMode));
		}
		return ackMode;
	}

	/**
	 * Return client serial executor.
	 * 
	 * @return client serial executor.
	 */
	public SerialExecutor getClientExecutor() {
		return executor;
	}

	public long getEntryID() {
		return entry.getId();
	}

	public int getConnectionID() {
		return connectionID;
	}

	public String getFacilityName() {
		return connectionName;
	}

	String getLocalBrokerName() {
		return entry.getBrokerName();
	}

	public boolean isStarted() {
		return status.isStarted();
	}

	boolean isStopped() {
		return status.isStopped();
	}

	/**
	 * Check whether the connection is closed.
	 * 
	 * @return whether close
	 */
	public boolean isClosed() {
		return status.isClosed();
	}

	/**
	 * Whether preparation for close is done.
	 * 
	 * @return whether close is prepared
	 */
	boolean isClosePrepared() {
		return status.isClosePrepared();
	}

	public String toString() {
		return connectionName;
	}

	/**
	 * Inner private class to support serial execution of messages.
	 */
	private class MessageHandlerImpl extends ClientMessageSerialExecutable {
		/**
		 * getTemporaryDestinationManager throws if the destination was removed after the message
		 * was queued.
		 */
		public boolean process(ClientMessage message) throws Exception {
			TemporaryDestinationManager manager = JeusConnection.this.getTemporaryDestinationManager(message
					.getDestination());
			manager.produce(message);
			return true;
		}

		public boolean postProcess(ClientMessage message, int result) {
			// A processed message is acknowledged with event 50 carrying the observer ID. If that
			// send fails, the message is reported through executionFailed and false is returned.
			// Other results go to the superclass.
			if (result == RESULT_PROCESSED) {
				MessageHandleEvent event = MessageUtil
						.createEventMessage(
								(byte) 50, message);
				event.setObserverID(message.getObserverID());

				try {
					JeusConnection.this.sendReply(event);
					return true;
				} catch (JMSException e) {
					executionFailed(message, e);
					return false;
				}
			}
			return super.postProcess(message, result);
		}

		/**
		 * The failure goes back to the server as event 51 carrying the exception. If even that
		 * send fails, it is only logged.
		 */
		public void exceptionOccurred(ClientMessage message, JMSException ex) {
			MessageHandleEvent event = MessageUtil
					.createEventMessage((byte) 51, message);
			event.setException(ex);

			try {
				JeusConnection.this.sendReply(event);
			} catch (JMSException e) {
				if (LogUtils.isLoggable(logger, JeusMessage_JMS2._2569_LEVEL)) {
					LogUtils.log(logger, JeusMessage_JMS2._2569_LEVEL,
							JeusMessage_JMS2._2569, message, e);
				}
			}
		}
	}
}
