package jeus.jms.server.manager;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.jms.JMSException;

import jeus.jms.common.message.MessageID;
import jeus.jms.common.util.MessageSerialExecutable;
import jeus.jms.common.util.log.JeusMessage_JMSCluster;
import jeus.jms.server.JMSEngine;
import jeus.jms.server.availability.message.MessageWrapper;
import jeus.jms.server.cluster.facility.MessageTransmitter;
import jeus.jms.server.cluster.facility.ServerStatus;
import jeus.jms.server.cluster.facility.message.TransmitRequestMessage;
import jeus.jms.server.message.ServerMessage;
import jeus.util.logging.JeusLogger;

/**
 * This class will sends all transmit request to requester's primary.<br>
 */
public class TransmitRequestSender<T extends ServerMessage> extends MessageSerialExecutable<TransmitRequestMessage> {
	/** logger for log operation */
	private static final JeusLogger logger = JeusLogger.getLogger(TransmitRequestSender.class);

	/** transmitter */
	protected final MessageTransmitter transmitter;

	/** target server name */
	private String targetServer;

	/** transmitted queue */
	protected final DispatchMessageQueue transmittedQueue;

	/** lock for pending request message object */
	private final Object pendingRequestLock = new Object();

	/** pending request message */
	private TransmitRequestMessage pendingRequestMessage;

	/**
	 * The count starts at zero so the first acquireLatch() does not block.
	 */
	protected CountDownLatch latch = new CountDownLatch(0);

	/**
	 * Constructor
	 * 
	 * @param transmitter
	 *            MessageTransmitter
	 * @param transmittedQueue
	 *            transmitted queue
	 */
	public TransmitRequestSender(MessageTransmitter transmitter, DispatchMessageQueue transmittedQueue) {
		this.transmitter = transmitter;
		this.transmittedQueue = transmittedQueue;
	}

	/**
	 * Constructor
	 * 
	 * @param transmitter
	 *            MessageTransmitter
	 * @param transmittedQueue
	 *            transmitted queue
	 * @param targetServer
	 *            target requester server name.
	 */
	public TransmitRequestSender(MessageTransmitter transmitter, DispatchMessageQueue transmittedQueue,
			String targetServer) {
		this.transmitter = transmitter;
		this.transmittedQueue = transmittedQueue;
		this.targetServer = targetServer;
	}

	/**
	 * Adds message to pending transmit message.
	 * 
	 * @param message
	 *            A message to be transmitted.
	 */
	public void enqueue(T message) {
		synchronized (pendingRequestLock) {
			// Messages are batched into the current pending request. A new request is created and
			// enqueued only when there is none, or when the current one refuses the message (for
			// example, after preProcess has closed it).
			if (pendingRequestMessage == null || pendingRequestMessage.addMessage(message) == false) {
				pendingRequestMessage = new TransmitRequestMessage(transmitter.getClusterTargetInfo(), message);
				enqueueMessage(pendingRequestMessage);
			}
		}
	}

	/**
	 * Adds messages to pending transmit message.
	 * 
	 * @param messages
	 *            A messages list to be transmitted.
	 */
	public void enqueue(List<T> messages) {
		synchronized (pendingRequestLock) {
			for (T message : messages) {
				if (pendingRequestMessage == null || pendingRequestMessage.addMessage(message) == false) {
					pendingRequestMessage = new TransmitRequestMessage(transmitter.getClusterTargetInfo(), message);
					enqueueMessage(pendingRequestMessage);
				}
			}
		}
	}

	/**
	 * Pre processes before transmit.<br>
	 * Close message before send.
	 * 
	 * @param message
	 *            pending message
	 */
	protected void preProcess(TransmitRequestMessage message) {
		synchronized (pendingRequestLock) {
			// Closing under the same lock as enqueue means no message can be added to a request
			// once it is taken for sending.
			message.close();
		}
	}

	/**
	 * Processes transmit request.
	 * 
	 * @param message
	 *            request message
	 * @return success/failure
	 */
	public boolean process(TransmitRequestMessage message) throws Exception {
		// With no target, or a target that is not BOOTED, the request is reported as failed and
		// nothing is sent.
		String targetServerName = this.getTargetServer();
		if (targetServerName == null)
			return false;
		ServerStatus status = JMSEngine.getJMSClusterManager().getServerStatus(targetServerName);
		if (status != ServerStatus.BOOTED)
			return false;

		// This waits until the previous request is released, then arms a new latch, so only one
		// request is in flight at a time.
		acquireLatch();
		// The transmitter receives its own copy of the request's message keys.
		transmitter.prepareTransmit(new LinkedList<>(message.getDatas().keySet()));
		JMSEngine.getJMSAvailabilityEntry().sendRequestMessage(MessageWrapper.wrapForServer(message, targetServerName));
		return true;
	}

	/**
	 * Sets target server name for transmit.
	 * 
	 * @param targetServer
	 *            target server name
	 */
	public void setTargetServer(String targetServer) {
		this.targetServer = targetServer;
	}

	/**
	 * Returns target server name for transmit.
	 * 
	 * @return target server name for transmit
	 */
	protected String getTargetServer() {
		return this.targetServer;
	}

	/**
	 * Logs the exception and recovers transmit of the messages in the request.
	 */
	public void exceptionOccurred(TransmitRequestMessage message, JMSException e) {
		super.exceptionOccurred(message, e);

		if (logger.isLoggable(JeusMessage_JMSCluster._5011_LEVEL))
			logger.log(JeusMessage_JMSCluster._5011_LEVEL, JeusMessage_JMSCluster._5011, e);

		failed(message);
	}

	public void executionFailed(TransmitRequestMessage message, Throwable t) {
		super.executionFailed(message, t);

		if (logger.isLoggable(JeusMessage_JMSCluster._5012_LEVEL))
			logger.log(JeusMessage_JMSCluster._5012_LEVEL, JeusMessage_JMSCluster._5012, t);

		failed(message);
	}

	private void failed(TransmitRequestMessage message) {
		List<MessageID> failed = new LinkedList<MessageID>();
		// Every message in the failed request is handed back to the transmitter by ID, regardless
		// of how far the send got.
		for (ServerMessage serverMessage : message.getDatas().keySet()) {
			failed.add(serverMessage.getMessageID());
		}
		transmitter.recoverTransmit(failed);
	}

	protected void acquireLatch() throws InterruptedException {
		// The latch is replaced after the wait, so the next acquire blocks until this request is
		// released.
		latch.await();
		latch = new CountDownLatch(1);
	}

	public void resetLatch() {
		// This frees any current waiter and arms a fresh latch for the next request.
		latch.countDown();
		latch = new CountDownLatch(1);
	}

	public void releaseLatch() {
		synchronized (transmittedQueue) {
			// The latch is released only when the transmitted queue is empty, checked under the
			// queue's own monitor.
			if (transmittedQueue.getSize() == 0)
				latch.countDown();
		}
	}

	/**
	 * Decides whether or not a server is booted currently.
	 *
	 * @return a server is booted currently or not
	 */
	public boolean isTransmittable() {
		return JMSEngine.getJMSClusterManager().getServerStatus(getTargetServer()) == ServerStatus.BOOTED;
	}
}
