/*
 * Drives one consumer through its life on the broker. createFacility has the session create it and
 * keeps the returned ID. Start and stop switch both the broker's delivery and the local queue, and
 * close stops, drains and then sends op 6. Messages from the session enter through handleMessage
 * and are queued. With a listener, the queue runs on the session's executor and passes each
 * message to the session's async delivery; without one, a receive takes a queued message or asks
 * the broker for one. The requests list tracks pending sync receives so that close can end them.
 */
package jeus.jms.client.facility.consumer;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;

import jeus.jms.common.destination.DestinationIdentity;
import jeus.jms.common.message.ClientMessage;
import jeus.jms.common.message.MessageContainer;
import jeus.jms.common.message.admin.AdminMessage;
import jeus.jms.common.message.admin.CreateConsumerMessage;
import jeus.jms.common.util.JMSSyncRequest;
import jeus.jms.common.util.log.JeusMessage_JMS2;
import jeus.jms.common.util.log.LogUtils;
import jeus.util.logging.JeusLogger;

/**
 * A consumer of a queue or topic on the broker. It is created on the broker through its session
 * (op 11, or op 12 for a durable subscription) and addressed there as target 31 with its consumer
 * ID: start (4), suspend (34) and close (6) follow the consumer's life cycle.
 */
public class JeusMessageConsumer extends AbstractConsumer {
	/**
	 * One logger for every consumer of this class and its subclasses, returned by getLogger.
	 */
	protected static final JeusLogger logger = LogUtils.getLogger(JeusMessageConsumer.class);

	private final DestinationIdentity destination;
	/**
	 * The durable or shared subscription name; null for a plain consumer.
	 */
	private final String subscriptionName;
	/**
	 * Picks create op 12 over 11.
	 */
	private final boolean durable;
	/**
	 * Sets the shared flag in the create request.
	 */
	private final boolean shared;

	public JeusMessageConsumer(Session session, DestinationIdentity destination, String selector, boolean noLocal) {
		// A plain consumer has no subscription name and is neither durable nor shared.
		this(session, destination, selector, noLocal, null, false, false);
	}

	protected JeusMessageConsumer(Session session, DestinationIdentity destination, String selector, boolean noLocal,
			String subscriptionName, boolean durable, boolean shared) {
		super(session, selector, noLocal);
		this.destination = destination;
		this.subscriptionName = subscriptionName;
		this.durable = durable;
		this.shared = shared;
		// Creates the acknowledge manager and the requests list and marks the status initiated; it
		// runs after every field above is set.
		initialize();
	}

	public Destination getDestination() {
		return destination;
	}

	public void createFacility() throws JMSException {
		// consumerID is still 0 when the first create request is built, so its allocated ID is 0
		// and the reply supplies the real one. For session "S1" and ID 7 the name is "S1.MC7", or
		// "S1.QMC7" for a queue receiver.
		consumerID = acquireConsumerID();
		consumerName = session.getFacilityName() + getPartialIdentity() + consumerID;
		session.addedConsumer(consumerID, this);
		// A consumer made on a running session starts at once.
		if (session.isStarted())
			startFacility(false);
	}

	protected int acquireConsumerID() throws JMSException {
		AdminMessage reply = session.sendAndWaitReply(getCreateConsumerMessage(false));
		return reply.getConsumerID();
	}

	/**
	 * A recovery message goes to this consumer's target (31, made 30 by the recovered flag) and
	 * carries the ID the broker gave before; a first one goes to the session.
	 */
	CreateConsumerMessage getCreateConsumerMessage(boolean recover) {
		CreateConsumerMessage message = new CreateConsumerMessage(durable ? (byte) 12 : (byte) 11, destination.getLocalName());
		message.setDurableName(subscriptionName);
		message.setShared(shared);
		message.setTargetID(recover ? (byte) 31 : (byte) 15);
		// Tells the broker whether the session was started when the request was built.
		message.setBooleanFlag(session.isStarted());
		message.setAllocatedConsumerID(consumerID);
		message.setSelector(selector);
		message.setNoLocal(noLocal);
		message.setRecovered(recover);
		return message;
	}

	String getPartialIdentity() {
		return ".MC";
	}

	public int getFacilityID() {
		return consumerID;
	}

	public String getFacilityName() {
		return consumerName;
	}

	public AdminMessage sendAdminMessage(AdminMessage message) throws JMSException {
		setFacilityTarget(message);
		return session.sendAndWaitReply(message);
	}

	public void recoverFacility(boolean recovered) throws JMSException {
		// Local messages are dropped in either case. If the broker already recovered the consumer
		// nothing is sent; otherwise it is recreated under its old ID.
		clearMessages();
		if (recovered)
			return;

		CreateConsumerMessage message = getCreateConsumerMessage(true);
		// Sent direct, like the start, suspend and async requests that recovery sends.
		message.setDirect(true);
		session.sendAndWaitReply(message);
		if (LogUtils.isLoggable(logger, JeusMessage_JMS2._2191_LEVEL))
			LogUtils.log(logger, JeusMessage_JMS2._2191_LEVEL, JeusMessage_JMS2._2191, this);
	}

	public void suspendFacility() throws JMSException {
		sendSuspendMessage(true);
	}

	public void resumeFacility() throws JMSException {
		sendResumeMessage(true);
	}

	public void handleMessage(MessageContainer packet) throws JMSException {
		if (LogUtils.isLoggable(logger, JeusMessage_JMS2._2142_LEVEL))
			LogUtils.log(logger, JeusMessage_JMS2._2142_LEVEL, JeusMessage_JMS2._2142, packet, this);
		// An admin packet never reaches the queue. If it carries an exception the call throws;
		// otherwise it is ignored.
		if (packet.isAdminMessage()) {
			handleAdminMessage((AdminMessage) packet);
			return;
		}
		ClientMessage message = (ClientMessage) packet;
		prepareMessage(message);
		enqueueMessage(message);
	}

	protected void handleAdminMessage(AdminMessage packet) throws JMSException {
		JMSException e = packet.getException();
		if (e != null)
			throw e;
	}

	public void handleException(MessageContainer packet, JMSException e) {
		if (LogUtils.isLoggable(logger, JeusMessage_JMS2._2553_LEVEL))
			LogUtils.log(logger, JeusMessage_JMS2._2553_LEVEL, JeusMessage_JMS2._2553, packet, this, e);
	}

	/**
	 * The broker pushes messages only while a listener takes them; otherwise it sends one for each
	 * receive.
	 */
	public void startFacility(boolean recover) throws JMSException {
		// A repeated start does nothing unless it is a recovery, which resends everything to the
		// broker.
		if (!recover && status.isStarted())
			return;
		AdminMessage start = createAdminMessage((byte) 4);
		start.setDirect(recover);
		sendNotifyMessage(start);
		// Order: op 4 starts the broker side, then the local queue reopens, then with a listener
		// the broker switches to pushing and the queue is scheduled to hand over what it already
		// holds.
		resume();
		if (listener != null) {
			setAsyncDelivery(true, recover);
			session.execute(this);
		}
		status.setStarted(recover);
	}

	public void stopFacility(boolean recover) throws JMSException {
		if (!recover && !status.isStarted())
			return;
		// The local queue stops before the broker gets op 34.
		suspend();
		sendSuspendMessage(recover);
		status.setStoppedd(recover);
	}

	public void waitFacility(boolean recover) throws JMSException {
		// Waits only for the local run in progress and sends nothing.
		waitForExecutingCompleted();
	}

	public boolean checkReconnect(boolean reconnect) {
		// Always follows the caller's reconnect decision.
		return reconnect;
	}

	@Override
	public void setMessageListener(javax.jms.MessageListener listener) throws JMSException {
		// changed is true only when going from no listener to one or back; swapping one listener
		// for another leaves the broker's delivery mode alone.
		boolean changed = (this.listener == null) != (listener == null);
		super.setMessageListener(listener);
		// Only a started consumer tells the broker here; startFacility sets async delivery itself
		// when a listener is present.
		if (changed && status.isStarted())
			setAsyncDelivery(listener != null, false);
	}

	public Message receive() throws JMSException {
		// 0 waits without limit.
		return receive(0);
	}

	public Message receiveNoWait() throws JMSException {
		// -1 sends a zero wait time with the no-wait flag and waits at most NO_WAIT_REPLY_TIME for
		// the reply.
		return receive(-1);
	}

	/**
	 * A message already queued here is taken before the broker is asked.
	 */
	protected Message receiveMessage(long timeout) throws JMSException {
		checkClosed();
		ClientMessage message = dequeueMessage();
		if (message == null)
			message = acquireMessage(timeout);
		if (message == null)
			return null;

		// Prepared again because a message from acquireMessage comes unprepared; a queued one was
		// prepared in handleMessage.
		prepareMessage(message);
		// Joins the global transaction before the message is marked consumed.
		session.enlistGlobalTransaction();
		int mode = session.getAcknowledgeMode();
		message.consuming(mode);
		message.consumed(mode);
		return message;
	}

	public boolean acknowledgeConsumed(boolean processFinished) throws JMSException {
		return ackManager.acknowledge(processFinished);
	}

	public void recoverConsumed() throws JMSException {
		// Remote recovery is sent only when the acknowledge manager holds something.
		if (!ackManager.isEmpty())
			ackManager.recoverRemote();
	}

	public void clearConsumed(boolean processFinished) {
		ackManager.clearConsumed(processFinished);
	}

	/**
	 * With unacknowledged messages left in a session that acknowledges later, the close waits for
	 * the session's next completion.
	 */
	public void closeFacility(boolean explicitClientClosing) throws JMSException {
		// A second close, or one while a deferred shutdown is pending, returns at once.
		if (status.isClosed() || status.isClosePrepared())
			return;
		if (LogUtils.isLoggable(logger, JeusMessage_JMS2._2152_LEVEL))
			LogUtils.log(logger, JeusMessage_JMS2._2152_LEVEL, JeusMessage_JMS2._2152, this);

		// Only an explicit client close stops and drains delivery first; with false the method
		// goes straight to shutdown.
		if (explicitClientClosing) {
			stopFacility(false);
			waitFacility(false);
		}
		// Marked before draining, so a concurrent close returns early.
		status.setClosePrepared();
		try {
			shutdownExecutor();
		} finally {
			// Runs in finally, so waiting receives return null and the shutdown happens even if
			// draining fails.
			cancelRequests();
			if (session.asyncAcknowledge() && !ackManager.isEmpty())
				session.addFinishWork(new ShutdownWork(explicitClientClosing));
			else
				shutdown(explicitClientClosing);
		}
	}

	void shutdown(boolean explicitClientClosing) throws JMSException {
		try {
			AdminMessage close = createAdminMessage((byte) 6);
			// A client close waits for the broker's reply; any other close is only notified.
			if (explicitClientClosing)
				session.sendAndWaitReply(close);
			else
				sendNotifyMessage(close);
		} finally {
			// Runs in finally, so the consumer is dropped from the session and marked closed even
			// when the close request fails.
			ackManager.clearConsumed(false);
			session.removedConsumer(consumerID);
			status.setClosed();
		}
	}

	public void sendNotifyMessage(MessageContainer packet) throws JMSException {
		session.sendNotifyMessage(packet);
	}

	public JMSSyncRequest sendSyncRequest(MessageContainer packet) throws JMSException {
		JMSSyncRequest request = session.sendSyncRequest(packet);
		// Each sync request is kept so cancelRequests can end it at close; add and remove share
		// the executing lock.
		synchronized (getExecutingLock()) {
			requests.add(request);
		}
		return request;
	}

	public void cancelSyncRequest(JMSSyncRequest request) {
		synchronized (getExecutingLock()) {
			requests.remove(request);
		}
		// The request leaves the list before the session cancels it.
		session.cancelSyncRequest(request);
	}

	public JeusLogger getLogger() {
		return logger;
	}

	public String toString() {
		return consumerName;
	}

	public void preProcess(ClientMessage message) {
		// Copies the current listener onto the message before it is processed.
		message.setMessageListener(listener);
	}

	/**
	 * Queued messages go to the session's delivery, which calls the listener.
	 */
	public boolean process(ClientMessage message) throws Exception {
		// If the listener is gone, recover puts the message back into the queue and false reports
		// it as not processed.
		if (listener == null) {
			recover(message);
			return false;
		}
		// 31 is the consumer target, the same one setFacilityTarget uses.
		session.enqueueAsyncMessages((byte) 31, message);
		return true;
	}

	/**
	 * Stops this run when the listener went away, so the message waits for a receive.
	 */
	public boolean postProcess(ClientMessage message, int result) {
		return result != RESULT_NOT_PROCESSED;
	}

	public void exceptionOccurred(ClientMessage message, JMSException exception) {
		super.exceptionOccurred(message, exception);
		// After logging, the failed message goes back into the queue.
		recover(message);
	}

	public void executeCompleted() {
		super.executeCompleted();
		// Once this consumer's run ends, the session's own run is called.
		session.run();
	}

	protected void messageAvailable() {
		// New messages are scheduled only for a started consumer with a listener; otherwise they
		// wait for a receive.
		if (listener != null && status.isStarted())
			session.execute(this);
	}

	/**
	 * Deferred shutdown run as session finish work. It has no caller to throw to, so a failure
	 * goes to handleException with a null packet.
	 */
	private class ShutdownWork implements Runnable {
		private final boolean explicitClientClosing;

		private ShutdownWork(boolean explicitClientClosing) {
			this.explicitClientClosing = explicitClientClosing;
		}

		public void run() {
			try {
				JeusMessageConsumer.this.shutdown(explicitClientClosing);
			} catch (JMSException e) {
				handleException(null, e);
			}
		}

		public String toString() {
			return "SHUTDOWN " + JeusMessageConsumer.this;
		}
	}
}
