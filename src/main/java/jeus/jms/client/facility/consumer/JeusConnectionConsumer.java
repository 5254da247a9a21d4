/*
 * Receives messages that the connection pushes for one destination and hands them in batches to
 * sessions taken from a ServerSessionPool. createFacility registers with the connection: for a
 * non-temporary destination, the reply to a create-consumer request supplies the consumer ID.
 * handleMessage then queues incoming messages, and the executor drives preProcess and process on
 * them. preProcess takes a server session once per batch. process enqueues the message into that
 * session and starts it when the batch ends. Start, stop and close serialize on the shared
 * ClientFacilityStatus lock and send admin notices through the connection.
 */
package jeus.jms.client.facility.consumer;

import java.util.List;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.ServerSession;
import javax.jms.ServerSessionPool;
import javax.jms.Session;

import jeus.jms.client.facility.ClientFacilityStatus;
import jeus.jms.client.facility.connection.JeusConnection;
import jeus.jms.client.facility.session.JeusSession;
import jeus.jms.common.destination.DestinationIdentity;
import jeus.jms.common.destination.JeusQueue;
import jeus.jms.common.message.ClientMessage;
import jeus.jms.common.message.LinkedAdminMessage;
import jeus.jms.common.message.MessageContainer;
import jeus.jms.common.message.MessageUtil;
import jeus.jms.common.message.MetaHeader;
import jeus.jms.common.message.admin.AdminMessage;
import jeus.jms.common.message.admin.AdminMessageConstants;
import jeus.jms.common.message.admin.CreateConsumerMessage;
import jeus.jms.common.message.admin.MessageHandleEvent;
import jeus.jms.common.util.JMSExceptionFactory;
import jeus.jms.common.util.JMSSyncRequest;
import jeus.jms.common.util.SerialExecutor;
import jeus.jms.common.util.SortableImpl;
import jeus.jms.common.util.log.JeusMessage_JMS;
import jeus.jms.common.util.log.JeusMessage_JMS2;
import jeus.jms.common.util.log.LogUtils;
import jeus.util.Sortable;
import jeus.util.logging.JeusLogger;

public class JeusConnectionConsumer extends ClientMessageQueue implements ConnectionConsumerFacility {
	
	protected final static JeusLogger logger = LogUtils.getLogger(JeusConnectionConsumer.class);

	/**
	 * Shared with the connection; guards start, stop and close transitions through tryLock and
	 * records the lifecycle state.
	 */
	private ClientFacilityStatus status;
	
	/**
	 * Server session of the batch being built; null between batches, so the next preProcess takes
	 * a fresh one from the pool.
	 */
	private ServerSession server;
	/**
	 * JeusSession of the current server session; it keeps pointing at the last one after server is
	 * cleared.
	 */
	private JeusSession session;
	
	private JeusConnection connection;
	private int consumerID;
	
	private DestinationIdentity destination;
	private String consumerName;
	private String selector;
	/**
	 * Batch limit compared against session.getEnqueuedWorks() in process.
	 */
	private int maxMessages;
	
	private SerialExecutor executor;
	private ServerSessionPool sessionPool;
	
	public JeusConnectionConsumer(JeusConnection container, Destination destination,
			String selector, ServerSessionPool sessionPool, int maxMessages) {
		// The destination must be a DestinationIdentity, or the cast throws ClassCastException.
		this.destination = (DestinationIdentity)destination;
		this.selector = trimSelector(selector);
		this.connection = container;
		this.sessionPool = sessionPool;
		this.maxMessages = maxMessages;
		
		initialize();
	}
	
	void initialize() {
		executor = connection.getClientExecutor();
		status = connection.createClientFacilityStatus();
		status.setInitiated();
	}

	public void createFacility() throws JMSException {
		// Temporary destinations send no create request, so consumerID stays 0 and the name is
		// built from the destination's string form.
		if (destination.isTemporary()) {
			consumerName = connection.getFacilityName() + ".CC" + destination;
		} else {
			CreateConsumerMessage message = getCreateConsumerMessage(false);
			AdminMessage reply = this.sendAndWaitReply(message);
			consumerID = reply.getConsumerID();
			consumerName = connection.getFacilityName() + ".CC" + consumerID;
			// Registers under the server-assigned ID before receiving starts, so messages pushed
			// to that ID can be routed here.
			connection.addConsumer(consumerID, this);
			if (connection.isStarted())
				startReceive(false);
		}
	}
	
	public int getFacilityID() {
		return consumerID;
	}
	
	public AdminMessage sendAdminMessage(AdminMessage adminMessage) throws JMSException {
		checkPublic(adminMessage.getOperationID());
		adminMessage.setTargetID(MetaHeader.CONNECTION_CONSUMER);
		return sendAndWaitReply(adminMessage);
	}
	
	private void checkPublic(byte opcode) throws JMSException {
		// Only negative opcodes may be sent from outside; for example, start (4) or close (6)
		// would be rejected here.
		if (opcode >= 0)
			throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._2571,
					AdminMessageConstants.getAdminMessageName(opcode));
			
	}
	
	public void recoverFacility(boolean justRecover) throws JMSException {
		// Locally queued messages are dropped first; with justRecover the consumer stops there and
		// does not re-register.
		clearMessages();
		
		if (justRecover)
			return;
		
		// Re-registers with the server, reusing the existing consumerID and marked as recovered.
		CreateConsumerMessage message = getCreateConsumerMessage(true);
		message.setDirect(true);
		connection.sendAndWaitReply(message, connection.getRequestBlockingTime());
		
		if (LogUtils.isLoggable(logger, JeusMessage_JMS2._2191_LEVEL))
			LogUtils.log(logger, JeusMessage_JMS2._2191_LEVEL, JeusMessage_JMS2._2191, this);
	}
	
	public void suspendFacility() throws JMSException {
		sendSuspendMessage(true);
	}
	
	public void resumeFacility() throws JMSException {
		sendResumeMessage(true);
	}

	CreateConsumerMessage getCreateConsumerMessage(boolean direct) {
		CreateConsumerMessage message = newCreateConsumerMessage(destination.getLocalName());
		
		// The target byte depends on whether this is a direct (recovery) request.
		message.setTargetID(direct ? (byte) 23 : (byte) 7);
		// Carries the connection's current started state with the registration.
		message.setBooleanFlag(connection.isStarted());
		message.setAllocatedConsumerID(consumerID);
		message.setSelector(selector);
		message.setRecovered(direct);
		
		return message;
	}
	
	CreateConsumerMessage newCreateConsumerMessage(String destinationName) {
		return new CreateConsumerMessage(destinationName);
	}

	public void handleMessage(MessageContainer packet) {
		// Admin packets are ignored; only client messages are queued for delivery.
		if (packet.isAdminMessage())
			return;
		
		if (LogUtils.isLoggable(logger, JeusMessage_JMS2._2242_LEVEL))
			LogUtils.log(logger, JeusMessage_JMS2._2242_LEVEL, JeusMessage_JMS2._2242, packet, this);
		
		ClientMessage message = (ClientMessage)packet;
		message.prepareMessage();

		this.enqueueMessage(message);
	}
	
	public void handleException(MessageContainer packet, JMSException exception) {
	}
	
	public void startFacility(boolean direct) throws JMSException {
		try {
			// Waits at most the request blocking time for the status lock: a timeout raises _2573
			// and an interrupt raises _2575.
			if (!status.tryLock(connection.getRequestBlockingTime()))
				throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._2573);
		} catch (InterruptedException e) {
			throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._2575);
		}
		
		try {
			// A non-direct start of an already started consumer does nothing; a direct start
			// always re-sends the start notice.
			if (!direct && status.isStarted())
				return;
			
			AdminMessage start = this.createAdminMessage((byte) 4);
			start.setDirect(direct);
			// The server is told to start before the local queue resumes delivery.
			sendNotifyMessage(start);
			
			startReceive(direct);
			
			status.setStarted(direct);

		} finally {
			status.unlock();
		}
	}
	
	private void startReceive(boolean justStart) throws JMSException {
		// Resumes the local queue before enabling async delivery. If enabling fails, the queue is
		// suspended again so it is not left running without delivery.
		resume();

		try {
			setAsyncDelivery(true, justStart);
		} catch (JMSException e) {
			suspend();
			throw e;
		}
		
		// Schedules this queue so any messages already waiting are drained.
		executor.execute(this);
	}
	
	public void stopFacility(boolean justStop) throws JMSException {
		// The started check is made before locking; justStop skips it and always sends the suspend
		// notice.
		if (!justStop && !status.isStarted())
			return;

		try {
			if (!status.tryLock(connection.getRequestBlockingTime()))
				throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._2573);
		} catch (InterruptedException e) {
			throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._2574);
		}
		
		try {
			// Local delivery is suspended only on a normal stop, not on justStop.
			if (!justStop)
				suspend();

			sendSuspendMessage();
			status.setStoppedd(justStop);
		} finally {
			status.unlock();
		}
	}
	
	public void waitFacility(boolean justStop) throws JMSException {
		
	}
	
	public void closeFacility(boolean initiate) throws JMSException {
		
		if (LogUtils.isLoggable(logger, JeusMessage_JMS2._2243_LEVEL))
			LogUtils.log(logger, JeusMessage_JMS2._2243_LEVEL, JeusMessage_JMS2._2243, this);
		
		// A second close returns here, so closing twice is harmless.
		if (status.isClosed())
			return;
		
		// A close started on this side stops delivery before anything is shut down.
		if (initiate) {
			stopFacility(false);
			waitFacility(false);
		}
		
		AdminMessage closeMessage;
		
		// The linked close message stays associated while prepareShutdown runs and is always
		// removed in the finally, even if shutdown preparation throws.
		if (initiate) {
			LinkedAdminMessage.associateLinkedAdminMessage(createCloseMessage());
			closeMessage = LinkedAdminMessage.getCurrentLinkedAdminMessage();
		} else {
			closeMessage = createAdminMessage((byte) 6);
		}
		
		try {
			prepareShutdown();
		} finally {
			if (initiate)
				LinkedAdminMessage.deassociateLinkedAdminMessage();
		}
		
		// If shutdown throws, the status stays close-prepared and is never marked closed.
		status.setClosePrepared();
		
		shutdown(initiate, closeMessage);

		status.setClosed();
	}
	
	protected void prepareShutdown() throws JMSException {
		// Stops the executor before the close message is sent; subclasses may extend this step.
		shutdownExecutor();
	}
	
	public void close() throws JMSException {
		closeFacility(true);
	}
	
	private void shutdown(boolean initiate, AdminMessage closeMessage) throws JMSException {
		sendCloseMessage(initiate, closeMessage);
		// Deregistered only after the close message is sent or acknowledged, so no more packets
		// are routed here.
		connection.removeConsumer(consumerID);
	}

	public boolean checkReconnect(boolean onConnect) {
		return onConnect;
	}
	
	public ServerSessionPool getServerSessionPool() {
		return sessionPool;
	}
	
	void sendCloseMessage(boolean duplex, AdminMessage closeMessage) throws JMSException {
		// A duplex close waits up to the request blocking time for the server's result; otherwise
		// a one-way notice is sent.
		if (duplex) {
			JMSSyncRequest request = this.sendSyncRequest(closeMessage);
			request.waitResult(connection.getRequestBlockingTime());
		} else {
			sendNotifyMessage(closeMessage);
		}
	}
	
	public MessageHandleEvent createMessageEvent(byte opcode, ClientMessage message) {
		MessageHandleEvent event = MessageUtil.createEventMessage(opcode, message);
		setEventTarget(opcode, event);
		return event;
	}
	
	public MessageHandleEvent createMessageEvent(byte opcode, List works) {
		MessageHandleEvent event = MessageUtil.createEventMessage(opcode, works);
		setEventTarget(opcode, event);
		return event;
	}
	
	public AdminMessage createAdminMessage(byte opcode) {
		AdminMessage admin = MessageUtil.createAdminMessage(opcode);
		setFacilityTarget(admin);
		return admin;
	}
	
	private LinkedAdminMessage createCloseMessage() {
		LinkedAdminMessage message = new LinkedAdminMessage((byte) 6);
		setFacilityTarget(message);
		return message;
	}

	private void setEventTarget(byte opcode, MessageHandleEvent event) {
		// Opcode 50 events go to the session and carry this consumer's ID; all other opcodes
		// target this facility.
		if (opcode == 50)
			setSessionTarget(event);
		else
			setFacilityTarget(event);
	}
	
	protected void setFacilityTarget(AdminMessage event) {
		event.setTargetID(MetaHeader.CONNECTION_CONSUMER);
		event.setConsumerID(consumerID);
	}

	private void setSessionTarget(MessageHandleEvent event) {
		event.setTargetID(MetaHeader.SESSION);
		event.setConnectionConsumerID(consumerID);
	}

	public void sendNotifyMessage(MessageContainer packet) throws JMSException {
		connection.sendNotifyMessage(packet);
	}
	
	public AdminMessage sendAndWaitReply(MessageContainer packet) throws JMSException {
		return connection.sendAndWaitReply(packet);
	}
	
	public JMSSyncRequest sendSyncRequest(MessageContainer packet) throws JMSException {
		return connection.sendSyncRequest(packet);
	}
	
	public void cancelSyncRequest(JMSSyncRequest request) {
		connection.cancelSyncRequest(request);
	}

	private String trimSelector(String source) {
		// Blank selectors become null: "" and "  " both yield null, and null stays null.
		if (source != null && source.trim().isEmpty())
			return null;
		else
			return source;
	}

	public boolean isClosed() {
		return status.isClosed();
	}

	public void checkClosed() throws JMSException {
		if (status.isClosed())
			throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._4271, 1);
	}
	
	public void register(int sessionID, Session session) {
	}

	public void deregister(int consumerID) {
	}
	
	public boolean isStarted() {
		return connection.isStarted();
	}

	public String getFacilityName() {
		return consumerName;
	}

	public JeusLogger getLogger() {
		return logger;
	}
	
	public String toString() {
		return consumerName;
	}

	public void preProcess(ClientMessage message) {
		// Once closed, messages are marked return-back, so process sends them back to the
		// connection instead of delivering them.
		message.setReturnBack(isClosed());
		if (!message.isReturnBack()) {
			try {
				acquireServerSession();
			} catch (JMSException e) {
				// A failure to obtain a server session is reported through executionFailed instead
				// of being thrown.
				this.executionFailed(message, e);
			}
		}
	}

	public boolean process(ClientMessage message) throws JMSException {
		
        if (message.isReturnBack()) {
            connection.sendBackMessage(message);
            return false;
        }

		// Handling delivery order for asynchronous message delivery.
        if (destination instanceof JeusQueue && ((JeusQueue)destination).needSort()) {
            // Sorted queues hand the session a sort key, key type and direction so asynchronous
            // delivery follows that order.
            JeusQueue jeusQueue = (JeusQueue)destination;
            Sortable sortable = new SortableImpl(jeusQueue.getKey(), jeusQueue.getKeyType(), jeusQueue.isAscending());
            session.enqueueAsyncMessages(sortable, message);
        } else {
            session.enqueueAsyncMessages((byte) 23, message);
        }

		// The server session is started when the session is XA, when no more messages are
		// queued here, or once its enqueued works reach maxMessages. Otherwise server stays set,
		// so the next preProcess reuses the same session and adds to its batch.
		if (session.isXA() || this.isEmpty() || session.getEnqueuedWorks() >= maxMessages)
			//In XA, Client cannot control transaction since it would be
			//controlled by transaction manager. so allow threads both receiving
			//and executing messages infinitely.
			startSession();

		return true;
	}

	public void exceptionOccurred(ClientMessage message, JMSException exception) {
		// On a processing failure, the message is handed to recover.
		this.recover(message);
	}

	private void acquireServerSession() throws JMSException {
		// A null server marks a new batch, so a server session is taken from the pool along with
		// its JeusSession. Otherwise the current batch keeps growing.
		if (server == null) {
			server = sessionPool.getServerSession();
			session = getExecutableSession();
		}
		
		// Every message reassigns this consumer to the session, including later messages in the
		// same batch.
		session.assignConnectionConsumer(this);
	}

	private JeusSession getExecutableSession() throws JMSException {
		// Guards against a pool that returned no server session.
		if (server == null)
			throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._4209, 1);
		return (JeusSession)server.getSession();
	}

	/**
	 * Example with maxMessages 3, non-XA and messages arriving back to back: the first preProcess
	 * takes a server session, and process starts it after the third enqueued work. A lone message
	 * starts it at once, because the queue is then empty.
	 */
	private void startSession() throws JMSException {
		try {
			server.start();
		} finally {
			// Cleared even when start throws, so the next message never reuses a session whose
			// start failed.
			server = null;
		}
	}

	protected void messageAvailable() {
		// The queue is drained while the connection is started, or after close so that waiting
		// messages can be returned back.
		if (connection.isStarted() || isClosed())
			executor.execute(this);
	}
}
