/*
 * Implements the client side of a JMS session. createFacility asks the broker for a session ID
 * unless one was given, registers the session with the connection, and picks a message sender.
 * Client packets arriving through handleMessage go into a Dispatcher that hands each one to its
 * consumer on the connection's serial executor. Listener deliveries queue in AsyncMessageQueue,
 * which runs asyncConsumeMessage for one message at a time. Transacted sends are cloned into
 * TransactedMessageQueue and reach the sender only when commit flushes them. Rollback, recover,
 * clientAcknowledge and self-close bind a LinkedAdminMessage to the current thread around their
 * nested acknowledge or recover calls.
 */
package jeus.jms.client.facility.session;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import javax.jms.CompletionListener;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.Session;
import javax.jms.TransactionRolledBackException;
import javax.transaction.Status;

import jeus.jms.LPQMessageListener;
import jeus.jms.client.JMSServerEntry;
import jeus.jms.client.facility.ClientFacility;
import jeus.jms.client.facility.ClientFacilityStatus;
import jeus.jms.client.facility.connection.JeusConnection;
import jeus.jms.client.facility.consumer.ConnectionConsumerFacility;
import jeus.jms.client.facility.consumer.JeusConnectionConsumer;
import jeus.jms.client.facility.consumer.JeusMessageConsumer;
import jeus.jms.client.facility.consumer.MessageConsumerFacility;
import jeus.jms.client.facility.context.JMSThreadContext;
import jeus.jms.client.facility.producer.CompletionHandlerAdaptor;
import jeus.jms.client.facility.producer.MessageProducerFacility;
import jeus.jms.client.util.ClientMessageSerialExecutable;
import jeus.jms.common.JeusJMSProperties;
import jeus.jms.common.destination.JeusQueue;
import jeus.jms.common.message.ClientMessage;
import jeus.jms.common.message.LinkedAdminMessage;
import jeus.jms.common.message.MessageContainer;
import jeus.jms.common.message.MessageEventListener;
import jeus.jms.common.message.MessageID;
import jeus.jms.common.message.MetaHeader;
import jeus.jms.common.message.admin.AdminMessage;
import jeus.jms.common.message.admin.CreateSessionMessage;
import jeus.jms.common.message.admin.LocalTransactionCommitMessage;
import jeus.jms.common.message.admin.LocalTransactionRollbackMessage;
import jeus.jms.common.util.AcknowledgeManager;
import jeus.jms.common.util.JMSExceptionFactory;
import jeus.jms.common.util.JMSSyncRequest;
import jeus.jms.common.util.MessageSerialExecutable;
import jeus.jms.common.util.SerialExecutor;
import jeus.jms.common.util.SortableImpl;
import jeus.jms.common.util.log.JeusMessage_JMS;
import jeus.jms.common.util.log.JeusMessage_JMS1;
import jeus.jms.common.util.log.JeusMessage_JMS2;
import jeus.jms.common.util.log.LogUtils;
import jeus.util.MultipleSortedViewDeque;
import jeus.util.Sortable;

public class JeusSession extends AbstractSession {
	/**
	 * Prefix for the names built by getNewGlobalOrderName; it is a public instance field, not a
	 * static one.
	 */
	public final String DEFAULT_GLOBAL_ORDER_KEY_PREFIX = "JEUS_JMS_GLOBAL_ORDER_";

	/**
	 * Connection consumer set by assignConnectionConsumer. While it is null, acknowledgeAll,
	 * recoverAll and clearAll skip ackManager and act on the consumers only.
	 */
	private ConnectionConsumerFacility consumer;
	private Dispatcher dispatcher;
	private SerialExecutor executor;
	private AsyncMessageQueue asyncQueue;
	/**
	 * Rebuilt whenever a different connection consumer is assigned. It is attached as the
	 * execution context of listener-bound messages.
	 */
	private AcknowledgeManager ackManager;
	private TransactedMessageQueue txMsgQueue;
	/**
	 * Set when an admin reply carries an exception while the session takes part in a transaction.
	 * It stays set until afterCompletion, and while it is set commit rolls back instead.
	 */
	private boolean rollbackOnly;
	private MessageListener listener;
	private ClientFacilityStatus status;
	private SessionMessageSender messageSender;
	/**
	 * True when a global property or the connection factory name requires it, or after
	 * setLPQOnly(true) on a remote entry.
	 */
	private boolean lpqOnly;
	private LPQMessageListener lpqMessageListener;

	/**
	 * Packet version of the server entry, taken at initialization and after each completion.
	 * Commit rolls back if the current version differs or this value is negative.
	 */
	private int localStartVersion;

	/**
	 * Asynchronous sends (JMS 2.0) whose completion has not come yet.
	 */
	private final Object asyncSendLock = new Object();
	/**
	 * Count of JMS 2.0 asynchronous sends still in flight, guarded by asyncSendLock. close waits
	 * for it to reach zero.
	 */
	private int asyncSends;

	public JeusSession(JeusConnection connection, int ackmode, int type) {
		super(connection, ackmode, type);
		initialize();
	}

	/**
	 * A session that the broker already created under the given ID, as for a JMSContext.
	 */
	public JeusSession(JeusConnection connection, int ackmode, int type, int sessionID) {
		this(connection, ackmode, type);
		// Set after initialize has run. createFacility sends its create request only while
		// sessionID is -1, so an ID given here skips that round trip.
		this.sessionID = sessionID;
	}

	/**
	 * Prepares the executors, queues and status of the session and decides
	 * whether messages are sent only through LPQ.
	 */
	void initialize() {
		super.initialize();
		// The executor is shared with the connection, and the dispatcher and the other serial
		// executables are run on it through execute.
		executor = connection.getClientExecutor();
		asyncQueue = new AsyncMessageQueue();
		txMsgQueue = new TransactedMessageQueue();
		dispatcher = new Dispatcher();
		// Only the transacted queue is resumed here; the dispatcher and the async queue stay idle
		// until startFacility(false) resumes them.
		txMsgQueue.resume();

		status = connection.createClientFacilityStatus();
		status.setInitiated();

		// Baseline that checkLocalTxFailure compares against at commit time.
		localStartVersion = connection.getEntry().getPacketVersion(connection.getRequestBlockingTime());
		// The global property takes priority; the factory name is consulted only when that
		// property is off.
		lpqOnly = JeusJMSProperties.SEND_WITH_LPQ_ONLY;
		if (!lpqOnly) {
			JMSServerEntry entry = (JMSServerEntry) connection.getEntry();
			String connectionFactoryName = entry.getFactoryName();
			lpqOnly = JeusJMSProperties.isConnectionFactoryForLPQ(connectionFactoryName);
		}
	}

	/**
	 * It is created to provide to the Jms server.
	 */
	public void createFacility() throws JMSException {
		// recover is false, so the message gets target ID 7 and a non-recovered flag.
		AdminMessage msg = getCreateSessionMessage(false);
		try {
			// a session made with its ID is already on the broker
			if (sessionID == -1) {
				msg = sendAndWaitReply(msg);
				// The reply carries the ID the broker assigned.
				sessionID = msg.getSessionID();
			}
			// Both the name and the registration use sessionID, so they must follow the reply.
			setFacilityName();
			registerSession();
			// messageSender is null until this branch or createLPQMessageSender runs, and
			// producedMessage and stopMessageSender depend on it.
			if (isLPQEnable())
				createLPQMessageSender();
			else
				messageSender = new SessionMessageSender(this);
		} catch (JMSException e) {
			// JMS exceptions pass through unchanged; any other failure is wrapped in a new
			// JMSException.
			throw e;
		} catch (Exception e) {
			throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._4201, e);
		}

		// A session created on a connection that is already started starts at once, without
		// waiting for another start call.
		if (connection.isStarted()) {
			startFacility(false);
		}

		enlistGlobalTransaction();
	}

	void setFacilityName() {
		sessionName = connection.getFacilityName() + ".S" + sessionID;
	}

	/**
	 * Reinitialize setting. During reconnection, message is sent to server.
	 * @param recovered whether reconnection or not
	 */
	public void recoverFacility(boolean recovered) throws JMSException {
		// The dispatcher is cleared and, unless already recovered, the create request is re-sent
		// in recovery form. The attendents are recovered next, and finally listener deliveries
		// still queued are dropped.
		recoverSession(recovered);
		recoverAttendents(recovered);
		asyncQueue.clearMessages();
	}

	public void suspendFacility() throws JMSException {
		// Consumers are suspended before producers; resumeFacility follows the same order.
		MessageConsumerFacility[] consumers = getConsumerArray();
		for (MessageConsumerFacility consumer : consumers)
			consumer.suspendFacility();

		MessageProducerFacility[] producers = getProducerArray();
		for (MessageProducerFacility producer : producers)
			producer.suspendFacility();
	}

	public void resumeFacility() throws JMSException {
		MessageConsumerFacility[] consumers = getConsumerArray();
		for (MessageConsumerFacility consumer : consumers)
			consumer.resumeFacility();

		MessageProducerFacility[] producers = getProducerArray();
		for (MessageProducerFacility producer : producers)
			producer.resumeFacility();
	}

	/**
	 * remove messages in targetDestination and return list
	 *
	 * @param targetDestinationName
	 * @param consumerID
	 * @return removedMessageList List of removed messages
	 */
	public List<ClientMessage> removeReceivedMessages(String targetDestinationName, int consumerID) {
		// Only messages still waiting in the dispatcher can be removed. A message matches when
		// both its destination's local name and its consumer ID are equal.
		return dispatcher.removeMessagesByDestination(targetDestinationName, consumerID);
	}

	AdminMessage getCreateSessionMessage(boolean recover) {
		AdminMessage msg = new CreateSessionMessage(ackMode, recover);
		// A recovery request gets target ID 15 and a creation request gets target ID 7.
		msg.setTargetID(recover ? (byte) 15 : (byte) 7);
		msg.setRecovered(recover);
		return msg;
	}

	void recoverSession(boolean recovered) throws JMSException {
		// The dispatcher is cleared even when recovered is true; only the re-creation request is
		// skipped.
		dispatcher.clearMessages();

		if (recovered)
			return;

		AdminMessage msg = getCreateSessionMessage(true);
		msg.setDirect(true);
		sendAndWaitReply(msg, connection.getRequestBlockingTime());
		if (LogUtils.isLoggable(logger, JeusMessage_JMS2._2191_LEVEL))
			LogUtils.log(logger, JeusMessage_JMS2._2191_LEVEL, JeusMessage_JMS2._2191, this);
	}

	void registerSession() {
		connection.register(sessionID, this);
	}

	/**
	 * Process message incoming from server. This includes an AdminMessage
	 * for response to client request and ClientMessage for messages for
	 * consumers created and in transaction.
	 * @param packet Message object
	 */
	public void handleMessage(MessageContainer packet) {
		if (LogUtils.isLoggable(logger, JeusMessage_JMS2._2193_LEVEL))
			LogUtils.log(logger, JeusMessage_JMS2._2193_LEVEL, JeusMessage_JMS2._2193, packet, this);
		// Admin packets are replies that are checked for failure only; everything else is treated
		// as a ClientMessage for a consumer.
		if (packet.isAdminMessage())
			handlAdminMessage((AdminMessage) packet);
		else {
			ClientFacility consumer = findConsumer(packet.getConsumerID());
			if (consumer instanceof JeusMessageConsumer) {
				Destination destination = ((JeusMessageConsumer) consumer).getDestination();
				// For a queue that needs sorting, a Sortable is built from the queue's key, key
				// type and order, so the dispatcher keeps a sorted view for it.
				if (destination instanceof JeusQueue && ((JeusQueue) destination).needSort()) {
					JeusQueue queue = (JeusQueue) destination;
					Sortable sortable = new SortableImpl(queue.getKey(), queue.getKeyType(), queue.isAscending());
					// dispatching with key value
					dispatcher.enqueueMessage(sortable, (ClientMessage) packet);
				} else {
					// general dispatching
					dispatcher.enqueueMessage((ClientMessage) packet);
				}
			} else // other or missing consumers get general dispatching;
					// the dispatcher sends back messages without a consumer
				dispatcher.enqueueMessage((ClientMessage) packet);
			// Each client packet schedules the dispatcher, which then drains its queue serially on
			// the shared executor.
			execute(dispatcher);
		}
	}

	public void execute(MessageSerialExecutable messageExe) {
		executor.execute(messageExe);
	}

	public void handleException(MessageContainer packet, JMSException e) {
		if (LogUtils.isLoggable(logger, JeusMessage_JMS2._2194_LEVEL))
			LogUtils.log(logger, JeusMessage_JMS2._2194_LEVEL, JeusMessage_JMS2._2194, packet, e);
	}

	/**
	 * Returns an undeliverable ClientMessage through the connection.
	 */
	private void sendBackMessage(ClientMessage msg) throws JMSException {
		if (LogUtils.isLoggable(logger, JeusMessage_JMS2._2324_LEVEL))
			LogUtils.log(logger, JeusMessage_JMS2._2324_LEVEL, JeusMessage_JMS2._2324, msg);
		connection.sendBackMessage(msg);
	}

	/**
	 * Handle AdminMessage. When request is failed, Facility becomes marked
	 * rollback only.
	 * @param packet Message object
	 */
	private void handlAdminMessage(AdminMessage packet) {
		// IDs 15, 31 and 47 share one branch. Every other local target ID is ignored.
		switch (packet.getLocalTargetID()) {
		case 15:
		case 31:
		case 47:
			JMSException ex = packet.getException();
			if (ex != null) {
				connection.exceptionOccurred(ex, false);
				// The flag is only turned on here, and only for a transaction participant, so a
				// failed request outside a transaction reports the exception without marking the
				// session.
				rollbackOnly = rollbackOnly || isTransactionParticipant();
			}
		}
	}

	/**
	 * Asynchronous message processing.
	 * @param packet Message object
	 */
	boolean asyncConsumeMessage(ClientMessage packet) throws Exception {
		// A closed session returns the message through the connection and reports false. A failure
		// to send it back is only printed.
		if (isClosed()) {
			try {
				sendBackMessage(packet);
			} catch (JMSException ex) {
				ex.printStackTrace();
			}
			return false;
		}

		// if the session is global transacted, then be enlisted into global
		// transaction
		// if not global, locally transacted or not, no-op is return within
		// enlistGlobalTransaction()
		enlistGlobalTransaction();

		int ackmode = getAcknowledgeMode();
		if (LogUtils.isLoggable(logger, JeusMessage_JMS2._2325_LEVEL))
			LogUtils.log(logger, JeusMessage_JMS2._2325_LEVEL, JeusMessage_JMS2._2325, packet, ackmode);
		// consuming is called before the listener runs and consumed only after it returns
		// normally. A RuntimeException goes to runtimeException instead.
		packet.consuming(ackmode);
		// The thread is marked as inside onMessage for this connection and session, and the
		// finally block clears the mark even when the listener throws.
		JMSThreadContext.enterOnMessage(connection.getConnectionID(), sessionID);
		try {
			packet.onMessage();
			packet.consumed(ackmode);
			return true;
		} catch (RuntimeException re) {
			try {
				packet.runtimeException(ackmode, re);
			} catch (JMSException e) {
				// Linking the listener's RuntimeException lets AsyncMessageQueue.exceptionOccurred
				// find it through getLinkedException.
				e.setLinkedException(re);
				throw e;
			}
			throw re;
		} finally {
			JMSThreadContext.exitOnMessage();
		}
	}

	/**
	 * Reclaims message fellowed by recovery.
	 */
	public void recover() throws JMSException {
		checkClosed();
		// recover is refused while the session takes part in a transaction.
		if (isTransactionParticipant())
			throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._3104, 1);
		// The batched form is used only when isUpperVersion(2, 4) holds for the server entry.
		// Otherwise recoverAll sends whatever it sends on its own.
		boolean blocking = connection.getEntry().isUpperVersion(2, 4);
		LinkedAdminMessage linkedAdminMessage = null;
		if (blocking) {
			linkedAdminMessage = new LinkedAdminMessage((byte) 1);
			linkedAdminMessage.setTargetID(MetaHeader.SESSION);
			LinkedAdminMessage.associateLinkedAdminMessage(linkedAdminMessage);
		}

		try {
			recoverAll();

			if (blocking) {
				linkedAdminMessage = LinkedAdminMessage.getCurrentLinkedAdminMessage();
				// The linked message is sent only if the nested recovery attached something to it,
				// so an empty recover makes no round trip.
				if (linkedAdminMessage.getLinkedMessagesSize() > 0)
					sendAndWaitReply(linkedAdminMessage, connection.getRequestBlockingTime());
			}
		} finally {
			// Unbinding in finally keeps a failed recovery from leaving the linked message on the
			// thread.
			if (blocking)
				LinkedAdminMessage.deassociateLinkedAdminMessage();
		}
	}

	/**
	 * complete transaction.
	 */
	public void commit() throws JMSException {
		if (LogUtils.isLoggable(logger, JeusMessage_JMS2._2326_LEVEL))
			LogUtils.log(logger, JeusMessage_JMS2._2326_LEVEL, JeusMessage_JMS2._2326, txMsgQueue, this);
		checkClosed();
		// Order matters. The state and rollback-only checks run first, then the version check,
		// which may roll back and throw. Acknowledgements follow, then the flush that pushes
		// queued transacted messages to the sender, and the commit request goes last.
		checkTransactionStatus();
		checkRollbackOnly();
		int version = checkLocalTxFailure();
		// The commit request carries the packet version that checkLocalTxFailure confirmed.
		LocalTransactionCommitMessage commit = new LocalTransactionCommitMessage(version);
		acknowledgeAll();
		flushTransacted();

		try {
			sendTransactionCommit(commit);
			afterCompletion(Status.STATUS_COMMITTED);
		} catch (TransactionRolledBackException e) {
			afterCompletion(Status.STATUS_ROLLEDBACK);
			throw e;
		}
	}

	public void rollback() throws JMSException {
		if (LogUtils.isLoggable(logger, JeusMessage_JMS2._2327_LEVEL))
			LogUtils.log(logger, JeusMessage_JMS2._2327_LEVEL, JeusMessage_JMS2._2327, txMsgQueue, this);
		checkClosed();
		checkTransactionStatus();
		LocalTransactionRollbackMessage rollback = new LocalTransactionRollbackMessage();
		// Bound so that the requests produced by clearTransacted and acknowledgeAll are collected
		// into the rollback request.
		LinkedAdminMessage.associateLinkedAdminMessage(rollback);

		try {
			clearTransacted();
			acknowledgeAll();
		} finally {
			LinkedAdminMessage.deassociateLinkedAdminMessage();
		}

		try {
			sendTransactionRollback(rollback);
		} finally {
			// The session state is reset even when sending the rollback fails.
			afterCompletion(Status.STATUS_ROLLEDBACK);
		}
	}

	private void checkRollbackOnly() throws JMSException {
		if (rollbackOnly) {
			// The full rollback runs before the exception, so the caller receives
			// TransactionRolledBackException with the session already reset.
			rollback();
			throw new TransactionRolledBackException("transaction is marked rollback only");
		}
	}

	private int checkLocalTxFailure() throws JMSException {
		int currentVersion = connection.getEntry().getPacketVersion(connection.getRequestBlockingTime());
		// If the version was 3 at start and is 4 now, or if it was -1 at start, the transaction is
		// rolled back and an exception is thrown; otherwise the current version is returned.
		if (localStartVersion < 0 || currentVersion != localStartVersion) {
			rollback();
			throw new TransactionRolledBackException("failure occured while processing transactional data.");
		}
		return currentVersion;
	}

	/**
	 * CommitMessage is prepared for server. And facility attendant
	 * committed transactional message. This is public function for external
	 * managers except connection.
	 */
	public boolean flushTransaction() throws JMSException {
		// The non-short-circuit & makes both calls run. The result is true only if both found
		// nothing: an empty queue (true) combined with acknowledgements that were sent (false)
		// gives false.
		return flushTransacted() & acknowledgeAll();
	}

	/**
	 * Rollback is prepared for server. And facillity attendant
	 * committed transactional message. This is public function for external
	 * managers except connection.
	 */
	public void clearTransaction() throws JMSException {
		clearTransacted();
		recoverAll();
	}

	/**
	 * Resets the session state after a transaction completes.
	 * @param status delivered transaction status value
	 */
	public void afterCompletion(int status) {
		rollbackOnly = false;
		clearAll();
		doFinishWorks();
		// The packet version is read here without the blocking time that initialize passes.
		localStartVersion = connection.getEntry().getPacketVersion();
	}

	/**
	 * Tansactional message which stands on transaction is sent to server.
	 * If no message exists in queue then be return true.
	 * @return commit check unnecesaary
	 */
	boolean flushTransacted() {
		if (LogUtils.isLoggable(logger, JeusMessage_JMS2._2328_LEVEL))
			LogUtils.log(logger, JeusMessage_JMS2._2328_LEVEL, JeusMessage_JMS2._2328, txMsgQueue, this);
		// An empty queue means a read-only transaction, and execution is started only when there
		// is something to send.
		boolean rdonly = txMsgQueue.isEmpty();
		if (!rdonly)
			txMsgQueue.startExecution();
		return rdonly;
	}

	/**
	 * Undo to is not prepared previous messsage. It's something like remove.
	 */
	void clearTransacted() {
		if (LogUtils.isLoggable(logger, JeusMessage_JMS2._2329_LEVEL))
			LogUtils.log(logger, JeusMessage_JMS2._2329_LEVEL, JeusMessage_JMS2._2329, txMsgQueue, this);
		txMsgQueue.clearMessages();
	}

	/**
	 * Attendent start. It's started when other session is started after
	 * stop or when connection is started.
	 */
	public void startFacility(boolean recover) throws JMSException {
		if (LogUtils.isLoggable(logger, JeusMessage_JMS2._2330_LEVEL))
			LogUtils.log(logger, JeusMessage_JMS2._2330_LEVEL, JeusMessage_JMS2._2330, this, txMsgQueue);
		// A normal start does nothing if the session is already started. A recovery start always
		// proceeds but skips enlisting and resuming the queues.
		if (!recover && status.isStarted())
			return;
		if (!recover) {
			enlistGlobalTransaction();
			dispatcher.resume();
			asyncQueue.resume();
		}
		status.setStarted(recover);
		startAttendents(recover);
	}

	/**
	 * Stops the attendents when the session or connection is stopped.
	 */
	public void stopFacility(boolean recover) throws JMSException {
		if (LogUtils.isLoggable(logger, JeusMessage_JMS2._2331_LEVEL))
			LogUtils.log(logger, JeusMessage_JMS2._2331_LEVEL, JeusMessage_JMS2._2331, this, txMsgQueue);
		// Like startFacility, a normal stop does nothing when the session is not started.
		if (!recover && !status.isStarted())
			return;
		stopAttendents(recover);
		status.setStoppedd(recover);
	}

	/**
	 * Waits attendent. It is used during reconnect
	 */
	public void waitFacility(boolean recover) throws JMSException {
		// On a stop or close, a delivery to a listener in progress ends first, its acknowledgement included.
		if (!recover)
			asyncQueue.waitForExecutingCompleted();
		// A failure in one consumer or producer is printed and the loop goes on, so the rest still
		// get waited on.
		MessageConsumer[] consumers = getConsumerArray();
		for (MessageConsumer consumer : consumers) {
			try {
				((ClientFacility) consumer).waitFacility(recover);
			} catch (JMSException e) {
				e.printStackTrace();
			}
		}

		MessageProducerFacility[] producers = getProducerArray();
		for (MessageProducerFacility producer : producers) {
			try {
				producer.waitFacility(recover);
			} catch (JMSException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Closes session. Session's attendent is stoppped and related resources
	 * are work completed.
	 * @param selfclose resources is close when close after it self
	 */
	public void closeFacility(boolean selfclose) throws JMSException {
		// Closing is idempotent: it does nothing once the session is closed or close-prepared.
		if (status.isClosed() || status.isClosePrepared())
			return;
		if (LogUtils.isLoggable(logger, JeusMessage_JMS2._2152_LEVEL))
			LogUtils.log(logger, JeusMessage_JMS2._2152_LEVEL, JeusMessage_JMS2._2152, this);
		closeInternal(selfclose);
	}

	public void closeInternal(boolean selfclose) throws JMSException {
		// On self-close the session stops and waits first, so a listener delivery in progress
		// finishes before the close request is built.
		if (selfclose) {
			stopFacility(false);
			waitFacility(false);
		}
		AdminMessage msg;
		if (selfclose) {
			// On self-close the close message is bound to the thread so the requests from
			// closeAttendents attach to it. Otherwise an admin message of type 6 is used.
			LinkedAdminMessage.associateLinkedAdminMessage(createCloseMessage());
			msg = LinkedAdminMessage.getCurrentLinkedAdminMessage();
		} else
			msg = createAdminMessage((byte) 6);
		try {
			stopMessageSender();
			closeAttendents();
		} finally {
			if (selfclose) {
				LinkedAdminMessage.deassociateLinkedAdminMessage();
			}
		}
		// When shutdown returns false the status stays close-prepared; postShutdown is what marks
		// it closed.
		if (!shutdown(selfclose, msg))
			status.setClosePrepared();
	}

	@Override
	protected void postShutdown() {
		status.setClosed();
	}

	public void close() throws JMSException {
		// Outstanding asynchronous sends get up to the request blocking time to complete before
		// the sender is stopped; closeInternal stops the sender again.
		waitAsyncSends();
		stopMessageSender();
		closeFacility(true);
	}

	public boolean hasPendingWorks() {
		// Work is pending while listener deliveries are queued or the base class reports pending
		// work.
		return !asyncQueue.isEmpty() || super.hasPendingWorks();
	}

	void preShutdown(boolean selfclose, AdminMessage msg) {
		// Only locally transacted or CLIENT_ACKNOWLEDGE sessions drop unsent transacted messages
		// and recover unacknowledged ones before shutdown. isLocalTransacted still holds here
		// because the status is not yet CLOSED.
		if (isLocalTransacted() || ackMode == Session.CLIENT_ACKNOWLEDGE) {
			// Whatever was bound to the thread before is saved and rebound afterward, so a
			// caller's own linked message survives the close.
			LinkedAdminMessage oldBound = LinkedAdminMessage.getCurrentLinkedAdminMessage();
			if (selfclose)
				LinkedAdminMessage.associateLinkedAdminMessage((LinkedAdminMessage) msg);
			clearTransacted();
			try {
				recoverAll();
			} catch (JMSException e) {
				e.printStackTrace();
			}
			try {
				doFinishWorks();
			} finally {
				if (selfclose) {
					LinkedAdminMessage.deassociateLinkedAdminMessage();
					LinkedAdminMessage.associateLinkedAdminMessage(oldBound);
				}
			}
		}
		// Every path ends close-prepared, whichever kind of session this is.
		status.setClosePrepared();
	}

	/**
	 * Return true only when every attendent passes its reconnect check.
	 */
	@Override
	public boolean checkReconnect(boolean selfsuspend) {
		// The first failing attendent ends the check; the attendents after it are not asked.
		MessageConsumerFacility[] consumers = getConsumerArray();
		for (MessageConsumerFacility consumer : consumers) {
			if (!consumer.checkReconnect(selfsuspend))
				return false;
		}

		MessageProducerFacility[] producers = getProducerArray();
		for (MessageProducerFacility producer : producers) {
			if (!producer.checkReconnect(selfsuspend))
				return false;
		}

		return true;
	}

	/**
	 * Return asynch message listener.
	 */
	public MessageListener getMessageListener() throws JMSException {
		if (LogUtils.isLoggable(logger, JeusMessage_JMS2._2333_LEVEL))
			LogUtils.log(logger, JeusMessage_JMS2._2333_LEVEL, JeusMessage_JMS2._2333, this, listener);
		checkClosed();
		return listener;
	}

	/**
	 * Sets aynch message listener.
	 */
	public void setMessageListener(MessageListener listener) throws JMSException {
		if (LogUtils.isLoggable(logger, JeusMessage_JMS2._2334_LEVEL))
			LogUtils.log(logger, JeusMessage_JMS2._2334_LEVEL, JeusMessage_JMS2._2334, this, listener);
		checkClosed();
		this.listener = listener;
	}

	/**
	 * Message is sent from producer to server. Settings to passed on
	 * message, message if for transaction or not is classified and process
	 * according to correspondent case.
	 * @param msg Message object
	 */
	public void producedMessage(ClientMessage msg) throws JMSException {
		// The ID is assigned before the transacted branch, so the clone queued for the transaction
		// carries it.
		setMessageID(msg);
		enlistGlobalTransaction();

		// Transacted messages are only queued here and go to the sender when commit flushes them.
		if (isTransacted()) {
			enqueueMessage(msg);
		} else {
			boolean sync;
			// Messages of type 70 are always sent synchronously. For example, with ackMode 1 and
			// OPTIMIZED_PRODUCE off the send is synchronous; with that property on the message is
			// sent direct without waiting. An ackMode of -1 always takes the direct path.
			if (msg.getMessageType() == 70) {
				sync = true;
			} else {
				if (ackMode != -1 && (!JeusJMSProperties.OPTIMIZED_PRODUCE)) {
					sync = true;
				} else {
					sync = false;
					msg.setDirect(true);
				}
			}

			messageSender.send(msg, sync);
		}
	}

	/**
	 * Sends the message asynchronously (JMS 2.0): the listener hears of the broker's reply. In a
	 * transaction the message only joins the transaction, which completes the send.
	 */
	public void producedMessage(ClientMessage msg, CompletionListener listener) throws JMSException {
		// Inside a transaction the listener is called right after the message is queued, before
		// any commit.
		if (isTransacted()) {
			producedMessage(msg);
			listener.onCompletion(msg);
			return;
		}
		setMessageID(msg);
		enlistGlobalTransaction();
		msg.setSessionID(sessionID);
		synchronized (asyncSendLock) {
			// Counted before the send so close can wait for it. If the request cannot be sent, the
			// count is taken back at once and the exception is rethrown.
			asyncSends++;
		}
		try {
			connection.sendAsyncRequest(new CompletionHandlerAdaptor(this, listener, msg), msg);
		} catch (JMSException e) {
			completeAsyncSend(msg);
			throw e;
		}
	}

	public void completeAsyncSend(ClientMessage msg) {
		synchronized (asyncSendLock) {
			asyncSends--;
			// notifyAll wakes waitAsyncSends so it can re-check the count.
			asyncSendLock.notifyAll();
		}
	}

	/**
	 * Waits, at most the request blocking time, until every asynchronous send has completed.
	 */
	private void waitAsyncSends() {
		// With a blocking time of 5000 ms, the loop waits until the count is zero or 5000 ms have
		// passed, re-reading the time left after each wake-up. An interrupt restores the flag and
		// stops waiting; close continues either way.
		long due = System.currentTimeMillis() + connection.getRequestBlockingTime();
		synchronized (asyncSendLock) {
			long remain;
			while (asyncSends > 0 && (remain = due - System.currentTimeMillis()) > 0) {
				try {
					asyncSendLock.wait(remain);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return;
				}
			}
		}
	}

	public void sendMessage(ClientMessage msg, boolean sync) throws JMSException {
		msg.setSessionID(sessionID);

		if (sync) {
			AdminMessage reply = sendAndWaitReply(msg);
			// The boolean flag of the reply decides the recorded delivery mode: true gives
			// PERSISTENT and false gives NON_PERSISTENT.
			msg.setJMSDeliveryMode(reply.getBooleanFlag() ? DeliveryMode.PERSISTENT : DeliveryMode.NON_PERSISTENT);
		} else
			sendNotifyMessage(msg);
	}

	/**
	 * Assigns the next unique MessageID of the connection to the message.
	 */
	private void setMessageID(ClientMessage msg) {
		MessageID messageID = connection.getNextMessageID();
		msg.setJMSMessageID(messageID.getJMSMessageID());
		msg.setMessageID(messageID);
	}

	private void enqueueMessage(ClientMessage msg) {
		if (LogUtils.isLoggable(logger, JeusMessage_JMS2._2335_LEVEL))
			LogUtils.log(logger, JeusMessage_JMS2._2335_LEVEL, JeusMessage_JMS2._2335, new Object[] { msg, txMsgQueue, this });
		// The transacted queue holds the clone, not the caller's object.
		msg = (ClientMessage) msg.clone();
		txMsgQueue.enqueueMessage(msg);
	}

	/**
	 * Returns message number at the moment stands in queue.
	 */
	public int getEnqueuedWorks() {
		// Counts only messages waiting for the listener, not those in the dispatcher or the
		// transacted queue.
		return asyncQueue.size();
	}

	/**
	 * Message is put here by each consumer. This is processed asynchronous
	 * and sequentially.
	 * @param packetType Message Protocol
	 * @param msg Message object
	 */
	public void enqueueAsyncMessages(byte packetType, ClientMessage msg) {
		if (LogUtils.isLoggable(logger, JeusMessage_JMS2._2336_LEVEL))
			LogUtils.log(logger, JeusMessage_JMS2._2336_LEVEL, JeusMessage_JMS2._2336, new Object[] { msg, asyncQueue, this });
		// Only packet type 23 gets the session's listener and ack manager attached; other messages
		// are queued as they come. The sortable overload below always attaches both.
		if (packetType == 23) {
			msg.setMessageListener(listener);
			msg.setExecutionContext(ackManager);
		}
		asyncQueue.enqueueMessage(msg);
	}

	public void enqueueAsyncMessages(Sortable sortable, ClientMessage msg) {
		if (LogUtils.isLoggable(logger, JeusMessage_JMS2._2336_LEVEL))
			LogUtils.log(logger, JeusMessage_JMS2._2336_LEVEL, JeusMessage_JMS2._2336, new Object[] { msg, asyncQueue, this });
		msg.setMessageListener(listener);
		msg.setExecutionContext(ackManager);
		asyncQueue.enqueueMessage(sortable, msg);
	}

	/**
	 * Starts processing the queued asynchronous messages.
	 */
	public void run() {
		if (LogUtils.isLoggable(logger, JeusMessage_JMS2._2337_LEVEL))
			LogUtils.log(logger, JeusMessage_JMS2._2337_LEVEL, JeusMessage_JMS2._2337, this, asyncQueue.queuedMessages());
		// Drains the listener queue, calling asyncConsumeMessage for each message in turn.
		asyncQueue.startExecution();
	}

	@Override
	public void recover(AdminMessage msg) throws JMSException {
		msg.setSessionID(sessionID);
		// Recovery requests are always sent direct with the request blocking time.
		connection.sendAndWaitReply(msg, connection.getRequestBlockingTime(), true);
	}

	/**
	 * Sends a request to the server and waits for its reply.
	 */
	public AdminMessage sendAndWaitReply(MessageContainer msg) throws JMSException {
		// The direct flag is taken from the message itself.
		return sendAndWaitReply(msg, msg.isDirect());
	}

	AdminMessage sendAndWaitReply(MessageContainer msg, boolean direct) throws JMSException {
		msg.setSessionID(sessionID);
		return connection.sendAndWaitReply(msg, connection.getRequestBlockingTime(), direct);
	}

	@Override
	public AdminMessage sendAndWaitReply(MessageContainer msg, long timeout) throws JMSException {
		msg.setSessionID(sessionID);
		// This overload always sends non-direct with the given timeout; commit, rollback and the
		// linked batches go through it.
		return connection.sendAndWaitReply(msg, timeout, false);
	}

	public JMSSyncRequest sendSyncRequest(MessageContainer msg) throws JMSException {
		msg.setSessionID(sessionID);
		return connection.sendSyncRequest(msg);
	}

	public void cancelSyncRequest(JMSSyncRequest syncRequest) {
		connection.cancelSyncRequest(syncRequest);
	}

	public void sendNotifyMessage(MessageContainer msg) throws JMSException {
		msg.setSessionID(sessionID);
		connection.sendNotifyMessage(msg);
	}

	/**
	 * Transsional message is send to server.
	 */
	private void sendTransactionCommit(LocalTransactionCommitMessage msg) throws JMSException {
		msg.setTargetID(MetaHeader.SESSION);
		sendAndWaitReply(msg, connection.getRequestBlockingTime());
		// After the round trip, an operation ID of 82 on the commit message makes commit treat the
		// transaction as rolled back.
		if (msg.getOperationID() == 82) {
			throw new TransactionRolledBackException("occurred failure while sending commit message.");
		}
	}

	/**
	 * Server is informed about transaction is a failure and is removed
	 * from server.
	 */
	private void sendTransactionRollback(LocalTransactionRollbackMessage msg) throws JMSException {
		msg.setTargetID(MetaHeader.SESSION);
		sendAndWaitReply(msg, connection.getRequestBlockingTime());
	}

	private void checkTransactionStatus() throws JMSException {
		// commit and rollback are allowed only for a session that is locally transacted and not an
		// XA participant.
		if (isXAParticipant() || !isLocalTransacted()) {
			throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._3105, 1);
		}
	}

	/**
	 * Empty in this class, yet creation, start, every send and every listener delivery call it.
	 */
	public void enlistGlobalTransaction() {
	}

	public void delistGlobalTransaction() {
	}

	public void clientAcknowledge() throws JMSException {
		checkClosed();
		// Outside CLIENT_ACKNOWLEDGE mode the call returns after the closed check and does
		// nothing.
		if (ackMode == Session.CLIENT_ACKNOWLEDGE) {
			boolean blocking = connection.getEntry().isUpperVersion(2, 4);
			LinkedAdminMessage linkedAdminMessage = null;
			if (blocking) {
				linkedAdminMessage = new LinkedAdminMessage((byte) 1);
				linkedAdminMessage.setTargetID(MetaHeader.SESSION);
				LinkedAdminMessage.associateLinkedAdminMessage(linkedAdminMessage);
			}
			try {
				acknowledgeAll();
				doFinishWorks();
				// As in recover, the batch is sent only when isUpperVersion(2, 4) held and the
				// acknowledgements linked at least one message.
				if (blocking) {
					linkedAdminMessage = LinkedAdminMessage.getCurrentLinkedAdminMessage();
					if (linkedAdminMessage.getLinkedMessagesSize() > 0)
						sendAndWaitReply(linkedAdminMessage, connection.getRequestBlockingTime());
				}
			} finally {
				if (blocking)
					LinkedAdminMessage.deassociateLinkedAdminMessage();
			}
		}
	}

	/**
	 * acknowledge is prepared for all messages which is received until then.
	 */
	boolean acknowledgeAll() throws JMSException {
		// The consumers are acknowledged first. The ack manager is used only when a connection
		// consumer is assigned and it holds something, and using it makes the result false.
		boolean rdonly = acknowledgeConsumers();
		if ((consumer == null) || ackManager.isEmpty())
			return rdonly;
		ackManager.acknowledge(isTransacted());
		return false;
	}

	/**
	 * Recovers the unacknowledged messages of the consumers and of the
	 * connection consumer.
	 */
	void recoverAll() throws JMSException {
		recoverConsumers();
		if ((consumer == null) || ackManager.isEmpty())
			return;
		ackManager.recoverRemote();
	}

	/**
	 * Message prepared until then is uprooted. These messages is erased.
	 */
	void clearAll() {
		clearConsumers();
		if ((consumer == null) || ackManager.isEmpty())
			return;
		ackManager.clearConsumed(false);
	}

	public void assignConnectionConsumer(JeusConnectionConsumer consumer) {
		// a new acknowledge manager is made when the connection consumer changes
		if ((ackManager == null) || (consumer != this.consumer)) {
			// The manager is built with the current sessionID, so assignment must come after the
			// session has its ID.
			ackManager = new AcknowledgeManager(sessionID, consumer);
		}
		this.consumer = consumer;
	}

	public boolean isLocalTransacted() {
		// A closed session never reports itself as locally transacted.
		return !isClosed() && super.isLocalTransacted();
	}

	public boolean isClosed() {
		return status.compare(ClientFacilityStatus.CLOSED);
	}


	public int getFacilityID() {
		return sessionID;
	}

	public String toString() {
		return sessionName;
	}

	public String getNewGlobalOrderName() {
		// A random UUID suffix makes each returned name distinct.
		return DEFAULT_GLOBAL_ORDER_KEY_PREFIX + UUID.randomUUID().toString();
	}

	public void setLPQMessageListener(LPQMessageListener lpqMessageListener) {
		// A null argument is ignored and the previous listener is kept.
		if (lpqMessageListener != null)
			this.lpqMessageListener = lpqMessageListener;
	}

	public LPQMessageListener getLPQMessageListener() {
		return lpqMessageListener;
	}

	public void startLPQ(LPQMessageListener lpqMessageListener) {
		createLPQMessageSender();
		if (lpqMessageListener != null)
			this.lpqMessageListener = lpqMessageListener;
	}

	public void startLPQ() {
		createLPQMessageSender();
	}

	public void setLPQOnly(boolean lpqOnly) {
		// Ignored for non-remote entries. Setting false does not replace an LPQ sender that
		// already exists.
		if (isRemote()) {
			this.lpqOnly = lpqOnly;
			if (lpqOnly)
				createLPQMessageSender();
		}
	}

	boolean isLPQOnly() {
		return lpqOnly;
	}

	private boolean isRemote() {
		return getConnection().getEntry().isRemote();
	}

	private void createLPQMessageSender() {
		if (isRemote()) {
			// The sender is replaced only when none exists or the current one lacks LPQ support,
			// so an existing LPQ sender is kept.
			if (messageSender == null || !messageSender.isSupportLPQ())
				messageSender = MessageSenderFactory.getMessageSenderFactory("lpq").createSessionMessageSender(this);
		}
	}

	public boolean isLPQEnable() {
		// Requires a remote entry plus any one of these: LPQ-only mode, an LPQ configuration, or a
		// current sender that supports LPQ.
		return isRemote()
				&& (lpqOnly || JeusJMSProperties.isLPQConfigFound() || messageSender != null && messageSender.isSupportLPQ());
	}

	@Override
	public void stopMessageSender() {
		if (logger.isLoggable(JeusMessage_JMS2._2342_LEVEL)) {
			logger.log(JeusMessage_JMS2._2342_LEVEL, JeusMessage_JMS2._2342, messageSender, sessionID);
		}
		messageSender.close();
	}

	/**
	 * Serial executable that hands incoming client messages to their consumers, keeping sorted
	 * views for queues that need sorting.
	 */
	private class Dispatcher extends ClientMessageSerialExecutable {
		protected void init() {
			messages = new MultipleSortedViewDeque();
		}

		public void enqueueMessage(Sortable sortable, ClientMessage msg) {
			// The enqueue and the listener notification share the executing lock with
			// removeMessagesByDestination. The timestamp and the wake-up happen outside it.
			synchronized (getExecutingLock()) {
				if (LogUtils.isLoggable(logger, JeusMessage_JMS1._1202_LEVEL))
					LogUtils.log(logger, JeusMessage_JMS1._1202_LEVEL, JeusMessage_JMS1._1202, new Object[] { msg, this, messages.size(), isExecuting(),
							getExecutingThread() });
				((MultipleSortedViewDeque) messages).enqueueLast(sortable, msg);
				MessageEventListener eventListener = msg.getEventListener();
				if (eventListener != null)
					eventListener.onEnqueued(msg);
			}
			msg.setEnqueuedTime(System.currentTimeMillis());
			messageAvailable();
		}

		public void enqueueMessage(ClientMessage msg) {
			enqueueMessage(MultipleSortedViewDeque.ANONYMOUS_SORTABLE, msg);
		}

		public void executeStarted() {
			super.executeStarted();
			if (LogUtils.isLoggable(logger, JeusMessage_JMS2._2338_LEVEL))
				LogUtils.log(logger, JeusMessage_JMS2._2338_LEVEL, JeusMessage_JMS2._2338, this, JeusSession.this);
		}

		public boolean process(ClientMessage packet) throws Exception {
			int consumerID = packet.getConsumerID();
			ClientFacility consumer = findConsumer(consumerID);
			// A message whose consumer is gone is returned through the connection and reported as
			// not processed.
			if (consumer == null) {
				sendBackMessage(packet);
			} else {
				consumer.handleMessage(packet);
				return true;
			}

			return false;
		}

		public void exceptionOccurred(ClientMessage packet, JMSException ex) {
			if (LogUtils.isLoggable(logger, JeusMessage_JMS2._2339_LEVEL))
				LogUtils.log(logger, JeusMessage_JMS2._2339_LEVEL, JeusMessage_JMS2._2339, packet, ex);
		}

		public void executionFailed(ClientMessage packet, Throwable t) {
			if (LogUtils.isLoggable(logger, JeusMessage_JMS2._2340_LEVEL))
				LogUtils.log(logger, JeusMessage_JMS2._2340_LEVEL, JeusMessage_JMS2._2340, packet, t);
		}

		public void executeCompleted() {
			if (LogUtils.isLoggable(logger, JeusMessage_JMS2._2341_LEVEL))
				LogUtils.log(logger, JeusMessage_JMS2._2341_LEVEL, JeusMessage_JMS2._2341, this, JeusSession.this);
		}

		public List<ClientMessage> removeMessagesByDestination(String targetDestinationName, int consumerID) {
			List<ClientMessage> removedMessageList = new ArrayList<ClientMessage>();
			// Held under the same lock as enqueueing, so a message cannot be added while the
			// iterator removes matches.
			synchronized (getExecutingLock()) {
				Iterator<ClientMessage> iter = messages.iterator();
				while (iter.hasNext()) {
					ClientMessage msg = iter.next();
					if (targetDestinationName.equals(msg.getDestination().getLocalName()) && consumerID == msg.getConsumerID()) {
						removedMessageList.add(msg);
						iter.remove();
					}
				}
			}
			return removedMessageList;
		}
	}

	/**
	 * Serial executable for listener deliveries. It runs asyncConsumeMessage for one message at a
	 * time and finishes the session's work after each run.
	 */
	private class AsyncMessageQueue extends ClientMessageSerialExecutable {
		protected void init() {
			messages = new MultipleSortedViewDeque();
		}

		public void enqueueMessage(Sortable sortable, ClientMessage msg) {
			synchronized (getExecutingLock()) {
				if (LogUtils.isLoggable(logger, JeusMessage_JMS1._1202_LEVEL))
					LogUtils.log(logger, JeusMessage_JMS1._1202_LEVEL, JeusMessage_JMS1._1202, new Object[] { msg, this, messages.size(), isExecuting(),
							getExecutingThread() });
				((MultipleSortedViewDeque) messages).enqueueLast(sortable, msg);
				MessageEventListener eventListener = msg.getEventListener();
				if (eventListener != null)
					eventListener.onEnqueued(msg);
			}
			msg.setEnqueuedTime(System.currentTimeMillis());
			messageAvailable();
		}

		public void enqueueMessage(ClientMessage msg) {
			enqueueMessage(MultipleSortedViewDeque.ANONYMOUS_SORTABLE, msg);
		}

		public void preProcess(ClientMessage packet) {
			// Marks the session the message is executed in before asyncConsumeMessage sees it.
			packet.setExecutionSession(JeusSession.this);
		}

		public boolean process(ClientMessage packet) throws Exception {
			return asyncConsumeMessage(packet);
		}

		public void exceptionOccurred(ClientMessage packet, JMSException ex) {
			super.exceptionOccurred(packet, ex);
			// A listener RuntimeException that asyncConsumeMessage linked to a JMSException
			// reaches the same hook as one thrown directly.
			Exception le = ex.getLinkedException();
			if (le instanceof RuntimeException)
				handleAsyncConsumeRuntimeException((RuntimeException) le);
		}

		public void executionFailed(ClientMessage packet, Throwable t) {
			if (t instanceof RuntimeException) {
				handleAsyncConsumeRuntimeException((RuntimeException) t);
			} else if (t instanceof Error)
				handleAsyncConsumeError((Error) t);
		}

		public void executeCompleted() {
			// doFinishWorks runs after each run of the queue.
			doFinishWorks();
		}
	}

	/**
	 * Empty hooks in this class, called by AsyncMessageQueue with listener failures.
	 */
	protected void handleAsyncConsumeRuntimeException(RuntimeException re) {
	}

	protected void handleAsyncConsumeError(Error err) {
	}

	/**
	 * Holds cloned transacted messages until flushTransacted starts it, then passes each one to
	 * the message sender.
	 */
	private class TransactedMessageQueue extends ClientMessageSerialExecutable {
		public void preProcess(ClientMessage packet) {
			// Each message is flagged transacted and delayed before it is sent.
			packet.setTransacted(true);
			packet.setDelayed(true);
		}

		public boolean process(ClientMessage packet) throws Exception {
			// Each message is sent without waiting for a reply; commit waits only on its own
			// request.
			messageSender.send(packet, false);
			return true;
		}
	}
}
