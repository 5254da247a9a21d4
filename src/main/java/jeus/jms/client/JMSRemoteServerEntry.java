/*
 * Keeps a client-side link to one remote JMS broker. init builds a transport; start connects it
 * through the configured connectors, sends a create-entry request, waits for the reply, and then
 * creates a blocking or non-blocking writer over that transport. Outgoing requests and data pass
 * through the entry lock, a closed check and the writer. Incoming packets arrive in onMessage,
 * which records create-entry replies under createEntryLock and hands everything else to
 * receiveData. When the transport reports an exception, a daemon thread runs reconnect, which
 * rebuilds the link, recovers the connections' facilities and resends gathered messages; if that
 * is not allowed or fails, every connection is notified and closed and the entry is marked closed.
 */
package jeus.jms.client;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.jms.JMSException;

import jeus.io.buffer.Buffer;
import jeus.io.protocol.ssl.SSLConfig;
import jeus.jms.Version;
import jeus.jms.client.comm.ClientBlockingMessageWriter;
import jeus.jms.client.comm.ClientNIOMessageWriter;
import jeus.jms.client.comm.JMSServerEntryContext;
import jeus.jms.client.comm.TransportConnector;
import jeus.jms.client.facility.ClientFacilityStatus;
import jeus.jms.client.facility.connection.JeusConnection;
import jeus.jms.client.util.RWRemoteEntryLock;
import jeus.jms.client.util.RemoteEntryLock;
import jeus.jms.common.JMSRemoteEntry;
import jeus.jms.common.JeusJMSProperties;
import jeus.jms.common.comm.IntermediateMessageAssembler;
import jeus.jms.common.comm.MessageFabricator;
import jeus.jms.common.comm.MessageWriter;
import jeus.jms.common.message.BatchMessage;
import jeus.jms.common.message.ClientMessageFabricator;
import jeus.jms.common.message.IntermediateSendMessage;
import jeus.jms.common.message.LinkedAdminMessage;
import jeus.jms.common.message.MessageContainer;
import jeus.jms.common.message.MessageEventListenerAdaptor;
import jeus.jms.common.message.MessageUtil;
import jeus.jms.common.message.admin.AdminMessage;
import jeus.jms.common.message.admin.CreateEntryMessage;
import jeus.jms.common.message.admin.DeliverPendingResponsesMessage;
import jeus.jms.common.util.JMSExceptionFactory;
import jeus.jms.common.util.JMSSyncRequest;
import jeus.jms.common.util.MessageHandler;
import jeus.jms.common.util.log.JeusMessage_JMS;
import jeus.jms.common.util.log.JeusMessage_JMS2;
import jeus.jms.common.util.log.LogUtils;
import jeus.transport.MessageTransport;
import jeus.transport.MessageTransportListener;
import jeus.transport.Request;
import jeus.transport.Transport;
import jeus.transport.TransportFactory;
import jeus.transport.jeus.IoType;
import jeus.transport.jeus.JEUSTransportConfig;
import jeus.util.AtomicBoundedInteger;
import jeus.util.Timer;

/**
 * Represents the information about the remote JMS server.
 * Contains the transport to the remote JMS server and the writer used for sending messages to it.
 * <p />
 * If failover is enabled, the entry tries to reconnect through the configured connectors when the
 * connection is lost, and resends the pending messages after a successful reconnect.
 *
 */
@SuppressWarnings("rawtypes")
public class JMSRemoteServerEntry extends JMSServerEntry implements JMSRemoteEntry, MessageTransportListener {
	/**
	 * Chooses both the transport IO type in init and the writer class in establish, so the
	 * transport and the writer always use the same mode.
	 */
	private static final boolean USE_NIO = !JeusJMSProperties.USE_BLOCKING_SOCKET;

	/**
	 * Shared by every entry in the JVM; each init takes the next value to give its transport
	 * config a distinct name, such as JMSRemoteServerEntry[3].
	 */
	private static final AtomicBoundedInteger idGenerator = AtomicBoundedInteger.getIncrementor();

	/**
	 * Set when a JVM shutdown is detected, so that reconnecting stops.
	 */
	private static final AtomicBoolean shutdown = new AtomicBoolean(false);

	/**
	 * Registered once by the static block below. After it runs, reconnect(Timer, long) stops
	 * trying connectors and no longer waits between rounds.
	 */
	private static class ShutdownHook implements Runnable {
		@Override
		public void run() {
			shutdown.compareAndSet(false, true);
		}
	}

	static {
		// The hook is added when the class loads, not per instance, so the single static flag
		// covers every entry.
		Thread thread = new Thread(null, new ShutdownHook(), "JMSRemoteServerEntryShutdownHook");
		thread.setDaemon(true);
		Runtime.getRuntime().addShutdownHook(thread);
	}

	/**
	 * Represents the Transport object used to transmit and receive the JMS packet
	 */
	@SuppressWarnings("unchecked")
	private MessageTransport transport = null;

	/**
	 * A class that can send messages asynchronously.
	 * The writer works in blocking or non-blocking mode.
	 */
	@SuppressWarnings("unchecked")
	private MessageWriter<? extends JMSRemoteEntry> writer = null;

	/**
	 * Represents the collection of modules that are required for caching and reassembling the Separation Messages.
	 */
	private final Map<Integer, IntermediateMessageAssembler> assemblers = new HashMap<Integer, IntermediateMessageAssembler>();

	/**
	 * Turns raw packets that onMessage cannot use directly into MessageContainer objects; it is
	 * built with this entry in the constructor.
	 */
	private final MessageFabricator fabricator;

	/**
	 * Represents the JMS version information received from the JMS server
	 * when the JMS client establishes a connection.
	 */
	private Version version;

	/**
	 * Guards reconnectTimer, which reconnect replaces while tryToConnect and cancelConnect read or
	 * cancel it from other threads.
	 */
	final private Object timerLock = new Object();

	/**
	 * Timer of the current or last reconnect. getReconnectTimer refuses to replace it while it
	 * still has time left, so a second reconnect started during a running one returns at once.
	 */
	private Timer reconnectTimer = null;

	/**
	 * True while reconnect(long, long) runs. onException uses it to forward errors to the request
	 * manager and to avoid starting another reconnect thread.
	 */
	private final AtomicBoolean reconnecting = new AtomicBoolean(false);

	/**
	 * Told by cancelConnect when it closes the entry because the transport is not running.
	 */
	private EntryCancelConnectListener entryCancelConnectListener = null;

	/**
	 * A RWRemoteEntryLock when failover is enabled, otherwise a plain RemoteEntryLock. Senders use
	 * tryLock/unlock, while reconnect and cancelConnect bracket their whole work with begin/end.
	 */
	private final RemoteEntryLock entryLock;

	/**
	 * Monitor shared by onMessage, waitCreateEntryReply and getCreateEntryMessage. onMessage
	 * notifies it when a create-entry reply lands.
	 */
	private final Object createEntryLock = new Object();

	/**
	 * The broker's answer to the last create-entry request, null until it comes.
	 */
	private CreateEntryMessage createEntryReply;

	public void setEntryCancelConnectListener(EntryCancelConnectListener entryCancelConnectListener) {
		this.entryCancelConnectListener = entryCancelConnectListener;
	}

	/**
	 * Random per entry and created once in the constructor. Every create-entry request carries it,
	 * so connect and all later reconnects present the same value.
	 */
	private final String uuid;

	/*
	 * Whether the broker recovered this entry, as reported by the last create entry reply.
	 */
	private boolean recovered = false;

	/**
	 * Creates an entry for the remote JMS server.
	 * @param entryContext context of this entry
	 */
	@SuppressWarnings("unchecked")
	public JMSRemoteServerEntry(JMSServerEntryContext entryContext) {
		super(entryContext);
		this.fabricator = new ClientMessageFabricator(this);

		if (isFailoverEnabled())
			this.entryLock = new RWRemoteEntryLock(this);
		else
			this.entryLock = new RemoteEntryLock();

		// Generated after the lock is chosen; the lock type depends only on isFailoverEnabled at
		// construction time.
		this.uuid = UUID.randomUUID().toString();
	}

	/**
	 * Set the internal environment to connect to the remote JMS server.
	 *
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void init() throws Exception {
		// Configures a "jeus" transport with JMS-specific socket ID and stream content handler
		// factories; the connectors in connect and reconnect later receive this transport.
		TransportFactory factory = TransportFactory.getTransportFactory("jeus");
		JEUSTransportConfig config = (JEUSTransportConfig) factory.createTransportConfig();
		config.setSocketIDFactory("jeus.jms.common.comm.JMSSocketIDFactory");
		config.setStreamContentHandlerCreatorFactory("jeus.jms.common.comm.JMSStreamContentHandlerCreatorFactory");

		config.setName("JMSRemoteServerEntry[" + idGenerator.getNextValue() + "]");
		config.setIoType(USE_NIO ? IoType.NON_BLOCKING : IoType.BLOCKING);

		// With SSL, the settings come from system properties and the socket takes the client side
		// of the handshake.
		if (entryContext.isSslSupport()) {
			config.setSSLConfig(SSLConfig.createWithSystemProperties());
			config.getSSLConfig().setUseClientMode(true);
		}

		config.setDisableLocalConnect(true);

		transport = (MessageTransport) factory.connect(config);
		// Makes this entry the listener, so the transport's packets reach onMessage and its
		// failures reach onException.
		transport.setTransportListener(this);
	}

	/**
	 * Start to communicate with the remote JMS server
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void start() throws Exception {
		// Only the call that flips closed from true to false does any work, so calling start on an
		// open entry does nothing. The single connect timeout covers both connecting and waiting
		// for the create-entry reply, and writer.resume must come after establish because
		// establish creates the writer.
		if (closed.compareAndSet(true, false)) {
			final Timer timer = new Timer(JeusJMSProperties.getClientConnectTimeout());
			establish(timer, false, 0);
			writer.resume();
		}
	}

	@Override
	public ClientFacilityStatus createClientFacilityStatus() {
		return new ClientFacilityStatus(entryLock);
	}

	@Override
	public int getPacketVersion(long timeout) {
		try {
			// Returns -1 when the entry lock cannot be taken within timeout, for example while a
			// reconnect holds it, or when the wait is interrupted; otherwise it reads the version
			// under the lock.
			if (!entryLock.tryLock(timeout)) {
				return -1;
			}
		} catch (InterruptedException e) {
			return -1;
		}

		try {
			return getPacketVersion();
		} finally {
			entryLock.unlock();
		}
	}

	/**
	 * Determine whether the JMS server is below the specified version.
	 *
	 * @param major specified major version
	 * @param minor specified minor version
	 * @return <code>true</code> if the JMS server is below the specified version and <code>false</code> if not.
	 */
	@Override
	public boolean isLessVersion(int major, int minor) {
		// False while version is null, that is before any create-entry reply, so an unknown server
		// counts as not older. Example: a server at 2.3 checked against (2, 4) gives true.
		return version != null && version.compareTo(new Version(major, minor)) < 0;
	}

	/**
	 * Return the Transport object used to transmit and JMS packet.
	 * @return Transport object
	 */
	@SuppressWarnings("unchecked")
	@Override
	public MessageTransport getTransport() {
		return transport;
	}

	/**
	 * Does nothing; the transport is created in {@link #init()}.
	 *
	 * @param transport new Transport object
	 */
	@Override
	public void setTransport(@SuppressWarnings("unchecked") MessageTransport transport) throws Throwable {
	}

	/**
	 * Return information about the remote JMS server.
	 * @return The Address that represents the remote JMS server.
	 */
	@Override
	public String getRemoteAddress() {
		return transport != null ? transport.getRemoteAddress() : null;
	}

	@Override
	public String getUUID() {
		return uuid;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void onMessage(Transport origin, Object packet) throws Exception {
		// admin or associated to facility
		if (packet instanceof MessageContainer) {
			final MessageContainer current = (MessageContainer) packet;
			if (current.isAdminMessage()) {
				// Replies with this operation ID are handled as create-entry replies and never
				// reach receiveData. The reply is applied and stored under the lock before waiters
				// are woken, so waitCreateEntryReply sees the new entry ID, version and recovered
				// flag together.
				byte opcode = ((AdminMessage) current).getOperationID();
				if (opcode == 16) {
					synchronized (createEntryLock) {
						onCreateEntryReply((CreateEntryMessage) current);
						createEntryReply = (CreateEntryMessage) current;
						createEntryLock.notifyAll();
					}
					return;
				}
			}

			receiveData(current);

		// raw packet that has to be fabricated first
		} else {
			MessageContainer message;
			// Declared outside the try so the failure log can dump the buffer. A packet that
			// cannot be converted or fabricated is logged and dropped without touching the
			// transport.
			Buffer data = null;
			try {
				data = convertPacketToBuffer(packet);
				message = fabricator.fabricate(data);
			} catch (Exception e) {
				if (LogUtils.isLoggable(logger, JeusMessage_JMS2._2624_LEVEL))	LogUtils.log(logger, JeusMessage_JMS2._2624_LEVEL, JeusMessage_JMS2._2624, origin, e);
				if (LogUtils.isLoggable(logger, JeusMessage_JMS2._2625_LEVEL))	LogUtils.log(logger, JeusMessage_JMS2._2625_LEVEL, JeusMessage_JMS2._2625, data, data == null ? null : data.dump());
				return;
			}

			// A null result from the fabricator is ignored. A batch is split, and each part goes
			// to receiveData; a single message re-enters onMessage as a MessageContainer, so the
			// create-entry check applies to it.
			if (message != null) {
				if (message.isBatched()) {
					Iterator<MessageContainer> i = ((BatchMessage) message).getIterator();
					while (i.hasNext()) {
						receiveData(i.next());
					}
				} else {
					// handled like a decoded packet, so that the create-entry reply is seen
					onMessage(origin, message);
				}
			}
		}
	}

	/**
	 * The entry answers no transport requests; null is returned for every request.
	 */
	public Object onRequest(@SuppressWarnings("unused") Transport origin, @SuppressWarnings("unused") Request request) throws Exception {
		return null;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void onException(Transport origin, Exception exception) {
		if (LogUtils.isLoggable(logger, JeusMessage_JMS2._2604_LEVEL)) LogUtils.log(logger, JeusMessage_JMS2._2604_LEVEL, JeusMessage_JMS2._2604, this, exception);

		// The factory is told about the closed connection first, whatever path the rest of the
		// method takes.
		entryContext.getJMSServerEntryFactory().connectionClosed(this);

		// During a reconnect, the error is also passed to the request manager so it can react to
		// the failed attempt.
		if (reconnecting.get()) {
			requestManager.onExceptionWhileReconnecting(exception);
		}

		// Before the writer exists the entry is still being made, and establish reports the failure.
		if (writer == null)
			return;

		// Lets writes already running finish before the writer drops its transport and the
		// transport is stopped.
		writer.waitForExecutingCompleted();
		writer.resetTransport();

		stopTransport();

		// A running reconnect handles the lost transport itself: its loop stops the transport and
		// retries while its timer has time left.
		if (reconnecting.get())
			return;

		// On a successful reconnect the task simply ends. Otherwise every connection gets a
		// JMSException and is closed, the writer is shut down, outstanding requests and queued
		// writes are dropped, and closed is set so later sends fail.
		final Runnable reconnectTask = new Runnable() {
			@Override
			public void run() {
				if (checkReconnect()) {
					if (reconnect(getReconnectPeriod(), getReconnectInterval()))
						return;
				}

				exceptionOccurred(JMSExceptionFactory.createJMSException(JeusMessage_JMS._10, JMSRemoteServerEntry.this));
				writer.shutdown();
				cancelOutBoundRequests();
				closed.set(true);
			}
		};

		// Reconnecting runs on its own daemon thread, so onException returns without waiting
		// through the reconnect period and the thread does not keep the JVM alive.
		final Thread reconnectThread = new Thread(reconnectTask);
		reconnectThread.setName("Reconnector-" + name);
		reconnectThread.setDaemon(true);
		reconnectThread.start();
	}

	/**
	 * Reconnect only when the entry is open, failover is enabled and there is something to
	 * recover, that is at least one connection or outstanding request. Each connection must also
	 * agree through its own checkReconnect. With no connections but pending requests, the loop is
	 * empty and the result is true.
	 */
	boolean checkReconnect() {
		if (closed.get())
			return false;

		if (entryContext.isFailoverEnabled() && (!connections.isEmpty() || !requestManager.isEmpty())) {
			for (JeusConnection connection: connections.values()) {
				if (!connection.checkReconnect(connection.isReconnectEnabled()))
					return false;
			}
			return true;
		}

		return false;
	}

	private void onCreateEntryReply(CreateEntryMessage reply) {
		// Logged only when the entry already had an ID, so the first connect, which starts at -1,
		// does not log here.
		if (getId() != -1 && LogUtils.isLoggable(logger, JeusMessage_JMS2._2613_LEVEL)) {
			LogUtils.log(logger, JeusMessage_JMS2._2613_LEVEL, JeusMessage_JMS2._2613, this, Long.valueOf(reply.getRequestID()));
		}

		// The long flag carries the broker's version; either extreme long value maps to
		// AMBIGUOUS_VERSION instead of being decoded.
		if (reply.getLongFlag() == Long.MAX_VALUE || reply.getLongFlag() == Long.MIN_VALUE)
			version = Version.AMBIGUOUS_VERSION;
		else
			version = new Version(reply.getLongFlag());

		// Brokers older than 2.3 report recovery as an explicit flag. Newer brokers imply it by
		// returning the ID that was sent. Example: an entry with ID 7 reconnects sending 7; a
		// reply ID of 7 means recovered, and any other ID means a new entry.
		if (isLessVersion(2, 3)) {
			recovered = reply.getBooleanFlag();
		} else {
			recovered = (getId() == reply.getRequestID());
		}

		// The ID, broker ID and broker name are overwritten only after recovered is computed,
		// because that comparison needs the old ID.
		setId(reply.getRequestID());
		this.brokerID = reply.getBrokerID();
		this.brokerName = reply.getBrokerName();

		if (LogUtils.isLoggable(logger, JeusMessage_JMS2._2602_LEVEL)) {
			LogUtils.log(logger, JeusMessage_JMS2._2602_LEVEL, JeusMessage_JMS2._2602, Short.valueOf(brokerID), brokerName);
		}
	}

	/**
	 * Waits until the broker answered the create-entry request that a connector sent, so that the
	 * entry ID and the recovered flag are known before the facilities are recovered.
	 */
	private void waitCreateEntryReply(Timer timer) throws Exception {
		// Waits in slices of at most 100 ms, so a transport that disconnects ends the wait without
		// a notify. An IOException reports that no reply came before the timer ran out or the link
		// dropped, and an exception carried inside the reply is rethrown.
		synchronized (createEntryLock) {
			long remaining;
			while (createEntryReply == null && (remaining = timer.remaining()) > 0 && transport.isConnected())
				createEntryLock.wait(Math.min(remaining, 100L));
			if (createEntryReply == null)
				throw new IOException("no reply to the create-entry request");
			if (createEntryReply.getException() != null)
				throw createEntryReply.getException();
		}
	}

	/**
	 * Clears the previous reply before building the request, so waitCreateEntryReply cannot accept
	 * a reply from an earlier attempt. connect passes -1 and reconnect passes the current ID; the
	 * request also carries this client's provider version, the broker name and ID, the xaRecovery
	 * setting and the uuid.
	 */
	private AdminMessage getCreateEntryMessage(long entryID) {
		synchronized (createEntryLock) {
			createEntryReply = null;
		}
		CreateEntryMessage createEntryMessage = MessageUtil.createEstablishMessage((byte) 13, brokerName, entryID, xaRecovery, uuid);
		createEntryMessage.setLongFlag(Version.PROVIDER_VERSION.toLong());
		createEntryMessage.setBrokerID(brokerID);
		return createEntryMessage;
	}

	@Override
	public IntermediateMessageAssembler getMessageAssembler(int partialID) {
		return assemblers.get(partialID);
	}

	@Override
	public void addMessageAssembler(int partialID, IntermediateMessageAssembler assembler) {
		assemblers.put(partialID, assembler);
	}

	@Override
	public void removeMessageAssembler(int partialID) {
		assemblers.remove(partialID);
	}

	/**
	 * Stops only a running transport. A failure while stopping is logged and swallowed, so the
	 * error paths that call this can continue.
	 */
	private void stopTransport() {
		if (transport != null && transport.isRunning()) {
			try {
				transport.stop();
			} catch (Throwable e) {
				if (LogUtils.isLoggable(logger, JeusMessage_JMS2._2615_LEVEL))	LogUtils.log(logger, JeusMessage_JMS2._2615_LEVEL, JeusMessage_JMS2._2615, transport, e);
			}
		}
	}

	@Override
	public boolean isTransportUpdatable() {
		// Updatable when there is no transport yet or it is not connected.
		return transport == null || !transport.isConnected();
	}

	@Override
	public boolean isTransportConnected() {
		return transport != null && transport.isConnected();
	}

	/**
	 * Send packets of requiring a response, wait until receive them, and return an object containing response packets.
	 *
	 * @param packet Packets of requiring a response.
	 * @return An object that contains information on whether the response was successful.
	 * @throws JMSException if an error occurs, which does the send operation
	 */
	@Override
	public JMSSyncRequest sendSyncRequest(MessageContainer packet) throws JMSException {
		// Waits at most the request blocking time for the entry lock, which a reconnect holds, and
		// then fails with a JMSException; an interrupt also becomes a JMSException. closed is
		// checked after the lock is taken because reconnect and cancelConnect change it while
		// holding the lock.
		try {
			if (!entryLock.tryLock(getRequestBlockingTime())) {
				throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._2573);
			}
		} catch (InterruptedException e) {
			throw new JMSException(e.getMessage());
		}

		try {
			if (closed.get())
				throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._2084, this);

			return super.sendSyncRequest(packet);
		} finally {
			entryLock.unlock();
		}
	}

	/**
	 * Send an Asynchronous request of require.
	 *
	 * @param handler Objects that applied in handler when asynchronous response comes
	 * @param packet packets of requiring a response
	 * @throws JMSException If an error occurs, which does the send operation
	 */
	@Override
	public void sendAsyncRequest(MessageHandler handler, MessageContainer packet) throws JMSException {
		// Uses the same lock, timeout and closed checks as sendSyncRequest before delegating to
		// the base class.
		try {
			if (!entryLock.tryLock(getRequestBlockingTime())) {
				throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._2573);
			}
		} catch (InterruptedException e) {
			throw new JMSException(e.getMessage());
		}

		try {
			if (closed.get())
				throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._2084, this);

			super.sendAsyncRequest(handler, packet);
		} finally {
			entryLock.unlock();
		}
	}

	@Override
	public void sendNotifyMessage(MessageContainer packet) throws JMSException {
		// With failover enabled, an admin message sent while this thread has a current
		// LinkedAdminMessage is marked not observed and appended to that linked message instead of
		// being sent.
		if (isFailoverEnabled()) {
			LinkedAdminMessage linked = LinkedAdminMessage.getCurrentLinkedAdminMessage();
			if (linked != null && packet.isAdminMessage()) {
				packet.setObserved(false);
				linked.addAdminMessage((AdminMessage)packet);
				return;
			}
		}

		super.sendNotifyMessage(packet);
	}

	@Override
	public void sendNotifyMessageDirect(MessageContainer packet) throws JMSException {
		// Follows the same linking rule as sendNotifyMessage but falls back to the direct send of
		// the base class.
		if (isFailoverEnabled()) {
			LinkedAdminMessage linked = LinkedAdminMessage.getCurrentLinkedAdminMessage();
			if (linked != null && packet.isAdminMessage()) {
				packet.setObserved(false);
				linked.addAdminMessage((AdminMessage)packet);
				return;
			}
		}

		super.sendNotifyMessageDirect(packet);
	}

	/**
	 * Send a packet.
	 * Delayed packets are queued in the MessageWriter, the others are sent immediately.
	 *
	 * @param message Messages to be sent
	 * @exception JMSException if the entry is closed or sending fails
	 */
	@Override
	public void sendData(MessageContainer message) throws JMSException {
		try {
			if (!entryLock.tryLock(getRequestBlockingTime())) {
				throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._2573);
			}
		} catch (InterruptedException e) {
			throw new JMSException(e.getMessage());
		}

		try {
			if (closed.get())
				throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._2084, this);

			if (writer == null)
				throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._2086);

			// Stamps the current packetVersion, which reconnect raises on every attempt.
			message.setRefreshedVersion(packetVersion);

			// When onBeforeSending returns false, the message is dropped silently; the finally
			// block still releases the lock.
			if (!message.onBeforeSending(this))
				return;

			// The entry ID and broker ID come from the last create-entry reply, so messages sent
			// after a reconnect carry the new values.
			message.setEntryID(id);
			message.setBrokerID(brokerID);

			if (LogUtils.isLoggable(logger, JeusMessage_JMS2._2606_LEVEL)) {
				LogUtils.log(logger, JeusMessage_JMS2._2606_LEVEL, JeusMessage_JMS2._2606,
						message, message.isDelayed() ? "delayed" : "immediate");
			}

			// Messages that are not delayed are written at once; delayed ones are queued in the
			// writer. An IOException from either path becomes a JMSException with its cause.
			if (!message.isDelayed()) {
				try {
					writer.sendNow(message);
				} catch (IOException e) {
					throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._2570, message, e.getMessage(), e);
				}
			} else {
				try {
					writer.enqueue(message);
				} catch (IOException e) {
					throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._2570, message, e.getMessage(), e);
				}
			}
		} finally {
			entryLock.unlock();
		}
	}

	@Override
	public void sendDataDirectly(MessageContainer packet) throws JMSException {
		// Unlike sendData, this adds no packet version stamp and no onBeforeSending check, and any
		// exception from sendDirect is reduced to a JMSException carrying only its text.
		try {
			if (!entryLock.tryLock(getRequestBlockingTime())) {
				throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._2573);
			}
		} catch (InterruptedException e) {
			throw new JMSException(e.getMessage());
		}

		try {
			if (closed.get())
				throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._2084, this);

			if (writer == null)
				throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._2086);

			packet.setEntryID(id);
			packet.setBrokerID(brokerID);
			try {
				writer.sendDirect(packet);
			} catch (Exception e) {
				throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._2570, packet, e.toString());
			}
		} finally {
			entryLock.unlock();
		}
	}

	/**
	 * Prepare the object to shutdown the service.
	 *
	 * Sends a close message, marks the entry closed and flushes the pending messages of the writer.
	 *
	 */
	@Override
	public void prepareShutdown() {
		// The close message is tried first while the writer is open, and a JMSException from it is
		// only logged. Only the call that flips closed to true then flushes the writer and
		// prepares it for shutdown.
		try {
			if (writer != null && !writer.isClosed()) {
				sendCloseMessage();
			}
		} catch (JMSException e) {
			if (LogUtils.isLoggable(logger, JeusMessage_JMS2._2607_LEVEL))		LogUtils.log(logger, JeusMessage_JMS2._2607_LEVEL, JeusMessage_JMS2._2607, e);
		}

		if (!closed.compareAndSet(false, true)) {
			return;
		}

		if (writer != null) {
			// send pending messages before shutting down the writer
			writer.flush();
			writer.prepareShutdown();
		}
	}

	/**
	 * Shut down the entry and stop the transport.
	 */
	@Override
	public void shutdown() {
		// The base class shuts down first, and then the transport is stopped.
		super.shutdown();
		stopTransport();
	}

	@Override
	public boolean isRemote() {
		return true;
	}

	@Override
	public void flushWorks() {
		// Needs the writer, so it may only be called after establish has created it.
		writer.flush();
	}

	@Override
	public boolean isRecovered() {
		return recovered;
	}

	public boolean reconnect(long reconnectPeriod, long reconnectInterval) {
		// Set first, so that errors during the attempts go to the request manager and onException
		// does not start another reconnect thread.
		reconnecting.set(true);

		Timer timer = null;
		try {
			// Held until the finally block calls end. An interrupt while waiting aborts the
			// reconnect with false.
			entryLock.begin();
		} catch (InterruptedException e) {
			if (LogUtils.isLoggable(logger, JeusMessage_JMS2._2616_LEVEL)) {
				LogUtils.log(logger, JeusMessage_JMS2._2616_LEVEL, JeusMessage_JMS2._2616, e);
			}
			return false;
		}

		try {
			// if exception occurs, return immediately
			try {
				// If another reconnect's timer still has time left, this returns false instead of
				// running a second reconnect.
				timer = getReconnectTimer(reconnectPeriod);
			} catch (JMSException e) {
				return false;
			}

			final List<MessageContainer> resendList = new LinkedList<MessageContainer>();

			// Gathered once before the loop: requests already sent but unanswered, and messages
			// still queued in the writer, each prepared with onReconnect.
			getResendMessageList(resendList);

			while (timer.remaining() > 0) {
				// add packet version for reconnect
				packetVersion++;

				try {
					// An attempt reconnects and reopens the entry, then recovers the facilities,
					// suspends them and recovers their status. For a recovered entry on a 2.4 or
					// newer broker, it also waits for pending responses. Any failure stops the
					// transport and tries again while the timer has time left.
					establish(timer, true, reconnectInterval);
					closed.set(false);

					recoverFacilities();

					suspendFacilities();

					recoverStatus();

					if (recovered && !isLessVersion(2, 4)) {
						waitPendingResponses();
					}
				} catch (Throwable e) {
					if (LogUtils.isLoggable(logger, JeusMessage_JMS2._2608_LEVEL)) {
						LogUtils.log(logger, JeusMessage_JMS2._2608_LEVEL, JeusMessage_JMS2._2608, e);
					}
					stopTransport();
					continue;
				}

				// After pending responses have arrived, requests whose observer the request
				// manager no longer treats as valid are dropped from the resend list; the count of
				// the rest that are not ignored is logged.
				if (recovered && !isLessVersion(2, 4)) {
					int afterWaitingPendingResponses = 0;
					Iterator<MessageContainer> filterIter = resendList.iterator();
					while (filterIter.hasNext()) {
						MessageContainer packet = filterIter.next();
						if (packet.isRequestMessage() && !requestManager.isValidRequest(packet.getObserverID())) {
							filterIter.remove();
						} else if (!packet.isIgnored()) {
							afterWaitingPendingResponses++;
						}
					}

					if (LogUtils.isLoggable(logger, JeusMessage_JMS2._2623_LEVEL))
						LogUtils.log(logger, JeusMessage_JMS2._2623_LEVEL, JeusMessage_JMS2._2623,
								Integer.valueOf(afterWaitingPendingResponses));
				}

				// Each packet that is not ignored is told whether the broker recovered the entry
				// before anything is resent.
				for (MessageContainer packet: resendList) {
					if (!packet.isIgnored())
						packet.onRecover(recovered, this);
				}

				try {
					// resend each packet directly; a failure restarts the reconnect attempt
					// with the remaining packets
					final Iterator<MessageContainer> resendIter = resendList.iterator();
					while (resendIter.hasNext()) {
						final MessageContainer packet = resendIter.next();
						// Ignored packets are not written, but they are still resurrected and
						// removed from the list.
						if (packet.isIgnored()) {
							packet.onResurrect(recovered, this);
							resendIter.remove();
						} else {
							// A failure reported through the packet's event listener during
							// sendDirect is rethrown, so the catch below treats it like a thrown
							// error. The direct flag and the listener are set only around the
							// write.
							final MessageFailEventListener listener = new MessageFailEventListener();
							packet.setEventListener(listener);
							packet.setDirect(true);
							writer.sendDirect(packet);
							packet.setDirect(false);
							packet.removeEventListener();
							Throwable throwable = listener.getException();
							if (throwable != null) {
								throw throwable;
							} else {
								packet.onResurrect(recovered, this);
								resendIter.remove();
							}
						}
					}
				} catch (Throwable e) {
					if (LogUtils.isLoggable(logger, JeusMessage_JMS2._2608_LEVEL)) {
						LogUtils.log(logger, JeusMessage_JMS2._2608_LEVEL, JeusMessage_JMS2._2608, e);
					}
					// After a failed resend the request manager's sent messages that are not already
					// in the list are prepared and added back, and the loop retries with a new
					// transport while the timer has time left.
					for (MessageContainer sentPacket : requestManager.getSentMessages()) {
						if (!resendList.contains(sentPacket)) {
							sentPacket.onReconnect(this);
							resendList.add(sentPacket);
						}
					}
					stopTransport();
					continue;
				}

				try {
					// Facilities are resumed only after every packet in the list was resent; a
					// failure here also stops the transport and retries.
					resumeFacilities();
				} catch (JMSException e) {
					if (LogUtils.isLoggable(logger, JeusMessage_JMS2._2608_LEVEL)) {
						LogUtils.log(logger, JeusMessage_JMS2._2608_LEVEL, JeusMessage_JMS2._2608, e);
					}
					stopTransport();
					continue;
				}

				return true;
			}

			// The timer ran out without a full recovery, so the caller's task closes the entry.
			return false;
		} finally {
			// Cancelling the timer makes tryToConnect report false afterwards, and clearing
			// reconnecting lets a later onException start a new reconnect.
			entryLock.end();
			if (timer != null)
				timer.cancel();

			reconnecting.set(false);
		}
	}

	/**
	 * A timer with no time left is replaced. One that is still running makes this throw, so only
	 * one reconnect owns the timer at a time.
	 */
	private Timer getReconnectTimer(long reconnectPeriod) throws JMSException {
		synchronized (timerLock) {
			if (reconnectTimer != null) {
				// if exist already
				if (reconnectTimer.remaining() > 0) {
					throw new JMSException("Reconnect timer is already set.");
				}
			}

			reconnectTimer = new Timer(reconnectPeriod);
			return reconnectTimer;
		}
	}

	/**
	 * Sent requests come first, followed by the writer's unsent messages, with
	 * IntermediateSendMessage unwrapped to its container. Example: 3 sent and 2 unsent messages
	 * log 5, 3 and 2; after onReconnect, the packets not ignored are counted and logged.
	 */
	private void getResendMessageList(List<MessageContainer> resendList) {
		resendList.addAll(requestManager.getSentMessages());

		final int fromRequestManager = resendList.size();

		LinkedList<MessageContainer> unsentList = writer.removeMessages();

		for (MessageContainer unsent: unsentList) {
			if (unsent instanceof IntermediateSendMessage) {
				resendList.add(((IntermediateSendMessage)unsent).getMessageContainer());
			} else {
				resendList.add(unsent);
			}
		}

		final int fromMessageWriter = resendList.size() - fromRequestManager;

		if (LogUtils.isLoggable(logger, JeusMessage_JMS2._2621_LEVEL)) {
			LogUtils.log(logger, JeusMessage_JMS2._2621_LEVEL, JeusMessage_JMS2._2621,
					new Object[]{Integer.valueOf(resendList.size()), Integer.valueOf(fromRequestManager),
					Integer.valueOf(fromMessageWriter)});
		}

		int afterOnReconnect = 0;
		for (MessageContainer packet: resendList) {
			packet.onReconnect(this);
			if (!packet.isIgnored()) {
				afterOnReconnect++;
			}
		}

		if (LogUtils.isLoggable(logger, JeusMessage_JMS2._2622_LEVEL)) {
			LogUtils.log(logger, JeusMessage_JMS2._2622_LEVEL, JeusMessage_JMS2._2622,
					new Object[]{Integer.valueOf(afterOnReconnect)});
		}
	}

	@Override
	protected void cancelOutBoundRequests() {
		super.cancelOutBoundRequests();
		if (writer != null)
			writer.clearMessages();
	}

	@Override
	protected void switchover(short activeBrokerID) {
		if (LogUtils.isLoggable(logger, JeusMessage_JMS2._2609_LEVEL)) {
			LogUtils.log(logger, JeusMessage_JMS2._2609_LEVEL, JeusMessage_JMS2._2609, Short.valueOf(activeBrokerID));
		}
		onException(transport, null);
	}

	@Override
	public boolean isReconnectEnabled() {
		return entryContext.isReconnectEnabled();
	}

	@Override
	public boolean tryToConnect() {
		// True only while a reconnect timer exists and still has time left.
		synchronized (timerLock) {
			return reconnectTimer != null && reconnectTimer.remaining() > 0;
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void cancelConnect() {
		synchronized (timerLock) {
			if (reconnectTimer != null)
				reconnectTimer.cancel();
		}

		try {
			entryLock.begin();
		} catch (InterruptedException e) {
			if (LogUtils.isLoggable(logger, JeusMessage_JMS2._2616_LEVEL)) {
				LogUtils.log(logger, JeusMessage_JMS2._2616_LEVEL, JeusMessage_JMS2._2616, e);
			}
			writer.shutdown();
			cancelOutBoundRequests();
			closed.set(true);
			return;
		}

		try {
			if (transport.isRunning()) {
				shutdownFacilities();
			} else {
				writer.shutdown();
				cancelOutBoundRequests();
				closed.set(true);

				if (entryCancelConnectListener != null) {
					entryCancelConnectListener.onCancelConnect();
				}
			}
		} finally {
			entryLock.end();
		}
	}

	private void recoverFacilities() throws JMSException {
		if (LogUtils.isLoggable(logger, JeusMessage_JMS2._2610_LEVEL)) {
			LogUtils.log(logger, JeusMessage_JMS2._2610_LEVEL, JeusMessage_JMS2._2610, this);
		}

		// Recovery of the connections is bracketed by startRecovery and endRecovery on the writer.
		// On failure the ID is reset to -1, so the next create-entry request from reconnect asks
		// for a new entry, and the writer is told that recovery failed.
		writer.startRecovery();
		try {
			recoverConnections();
			writer.endRecovery();
		} catch (JMSException ex) {
			id = -1; // therefore, it should be renewed.
			writer.failedRecovery();
			throw ex;
		}
	}

	private void waitPendingResponses() throws JMSException {
		// Sends a DeliverPendingResponsesMessage and blocks for at most the request blocking time
		// until it is answered.
		AdminMessage deliver = new DeliverPendingResponsesMessage();
		sendAndWaitSyncRequest(deliver, getRequestBlockingTime(), true);
	}

	private void recoverConnections() throws JMSException {
		// Like the other facility helpers, this copies the connection map's values into an array
		// first, so the loop works on a snapshot even if the map changes during the calls.
		JeusConnection[] recover = connections.values().toArray(new JeusConnection[connections.size()]);

		for (JeusConnection aRecover : recover) {
			aRecover.recoverFacility(recovered);
		}
	}

	/**
	 * Recovers each connection's status. reconnect calls this after the facilities are recovered
	 * and suspended.
	 */
	private void recoverStatus() throws JMSException {
        JeusConnection[] recover = connections.values().toArray(new JeusConnection[connections.size()]);

        for (JeusConnection aRecover : recover) {
            aRecover.recoverStatus();
        }
	}

	/**
	 * Suspends each connection's facilities so they stay held while reconnect resends messages.
	 */
	private void suspendFacilities() throws JMSException {
		JeusConnection[] recover = connections.values().toArray(new JeusConnection[connections.size()]);

		for (JeusConnection aRecover : recover) {
			aRecover.suspendFacility();
		}
	}

	/**
	 * Resumes each connection's facilities; reconnect calls this only after every message has been
	 * resent.
	 */
	private void resumeFacilities() throws JMSException {
		JeusConnection[] recover = connections.values().toArray(new JeusConnection[connections.size()]);

		for (JeusConnection aRecover : recover) {
			aRecover.resumeFacility();
		}
	}

	private void exceptionOccurred(JMSException ex) {
		// Prints the stack trace to standard error and then notifies the connections with fine set
		// to false.
		ex.printStackTrace();
		exceptionOccurred(ex, false);
	}

	@SuppressWarnings("resource")
	private void exceptionOccurred(JMSException ex, boolean fine) {
		// Each connection is notified and then closed silently. A Throwable from one connection is
		// logged, and the loop goes on to the next.
		JeusConnection[] targets = connections.values().toArray(new JeusConnection[connections.size()]);

		for (JeusConnection target : targets) {
			try {
				target.exceptionOccurred(ex, fine);
				target.closeSilently();
			} catch (Throwable t) {
				if (LogUtils.isLoggable(logger, JeusMessage_JMS2._2611_LEVEL)) {
					LogUtils.log(logger, JeusMessage_JMS2._2611_LEVEL, JeusMessage_JMS2._2611, t);
				}
				// A failure while notifying or closing a connection is logged. The remaining
				// connections are still processed.
			}
		}
	}

	/**
	 * The first start uses connect with ID -1 and creates a new writer; a reconnect uses
	 * reconnect(Timer, long) with the current ID and gives the new transport to the existing
	 * writer. Both paths wait for the create-entry reply within the same timer, and any failure
	 * stops the transport before being rethrown.
	 */
	private void establish(Timer timer, boolean reconnect, long reconnectInterval) throws Exception {
		try {
			if (reconnect) {
                reconnect(timer, reconnectInterval);
			} else {
				connect(timer);
			}
			waitCreateEntryReply(timer);

			if (!reconnect) {
				if (USE_NIO) {
					writer = new ClientNIOMessageWriter(this, transport);
				} else {
					writer = new ClientBlockingMessageWriter(this, transport);
				}
			} else {
				writer.setTransport(transport);
			}
		} catch (Exception e) {
			if (LogUtils.isLoggable(logger, JeusMessage_JMS2._2612_LEVEL)) {
				LogUtils.log(logger, JeusMessage_JMS2._2612_LEVEL, JeusMessage_JMS2._2612, e);
			}
			stopTransport();
			throw e;
		}
	}

	@SuppressWarnings("unchecked")
    void reconnect(Timer timer, long reconnectInterval) throws Exception {
		// Kept for the error message. Each round tries every connector in order and returns on the
		// first success, then waits reconnectInterval unless a JVM shutdown was seen. When the
		// timer runs out or shutdown is set, every connection is notified and a JMSException is
		// thrown.
		final long period = timer.remaining();

		final AdminMessage createEntryMessage = getCreateEntryMessage(id);
		while (!shutdown.get() && timer.remaining() > 0) {
			final Enumeration<TransportConnector> connectorEnum = entryContext.getConnectorEnumeration();
			while (connectorEnum.hasMoreElements()) {
				@SuppressWarnings("resource")
				final TransportConnector connector = connectorEnum.nextElement();
				if (LogUtils.isLoggable(logger, JeusMessage_JMS2._2051_LEVEL)) {
					LogUtils.log(logger, JeusMessage_JMS2._2051_LEVEL, JeusMessage_JMS2._2051,
							new Object[]{connector, Long.valueOf(timer.remaining()), Long.valueOf(id)});
				}

				if (connector.connect(transport, createEntryMessage))
					return;
			}

			if (!shutdown.get())
				timer.elapsWhile(reconnectInterval);
		}

		final JMSException e = JMSExceptionFactory.createJMSException(JeusMessage_JMS._2056, Long.valueOf(period));
		exceptionOccurred(e);
		throw e;
	}

	@SuppressWarnings("unchecked")
	private void connect(Timer timer) throws Exception {
		// Uses the same rounds as reconnect(Timer, long), but with the default interval and ID -1.
		// It does not check the shutdown flag, and a timeout throws an IOException without
		// notifying any connection.
		final AdminMessage createEntryMessage = getCreateEntryMessage(-1L);
		while (timer.remaining() > 0) {
			// every round tries each connector again
			final Enumeration<TransportConnector> connectorEnum = entryContext.getConnectorEnumeration();
			while (connectorEnum.hasMoreElements()) {
				@SuppressWarnings("resource")
				final TransportConnector connector = connectorEnum.nextElement();
				if (LogUtils.isLoggable(logger, JeusMessage_JMS2._2053_LEVEL)) {
					LogUtils.log(logger, JeusMessage_JMS2._2053_LEVEL, JeusMessage_JMS2._2053, connector, Long.valueOf(timer.remaining()));
				}

				if (connector.connect(transport, createEntryMessage))
					return;
			}

			timer.elapsWhile(JeusJMSProperties.DEFAULT_RECONNECT_INTERVAL);
		}
		throw new IOException("failed to connect");
	}


	/**
	 * Delegates to the writer's getWritableMessage(MessageContainer).
	 */
	public IntermediateSendMessage getWritableMessage(MessageContainer packet) throws IOException {
		// Needs the writer, which establish creates during start.
		return writer.getWritableMessage(packet);
	}

	/**
	 * Keeps the last failure reported through onFailed for reconnect to read after sendDirect. The
	 * field is volatile, so a failure set from another thread is still visible there.
	 */
	private static class MessageFailEventListener extends MessageEventListenerAdaptor {
		private volatile Throwable e;

		@Override
		public void onFailed(@SuppressWarnings("unused") MessageContainer packet, Throwable e) {
			this.e = e;
		}

		public Throwable getException() {
			return e;
		}
	}
}
