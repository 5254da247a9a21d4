/*
 * Queues outgoing message containers for one remote entry and writes them to its transport on the
 * entry's internal serial executor, with process, postProcess and executionFailed as the
 * per-message callbacks of the serial-execution base. Write-optimized packets are first turned
 * into writable form by the subclass and, when allowed, merged into a shared pending BatchMessage
 * guarded by pendingLock. A connection state, read and changed under the writer's own monitor,
 * gates execution: only ACTIVE and CLOSING let the queue drain, and setTransport installs a new
 * transport, returns to ACTIVE and resumes.
 */
package jeus.jms.common.comm;

import java.io.IOException;

import jeus.jms.common.JMSRemoteEntry;
import jeus.jms.common.JeusJMSProperties;
import jeus.jms.common.message.BatchMessage;
import jeus.jms.common.message.FileMessageImpl;
import jeus.jms.common.message.IntermediateSendMessage;
import jeus.jms.common.message.MessageContainer;
import jeus.jms.common.message.MessageEventListener;
import jeus.jms.common.message.MetaHeader;
import jeus.jms.common.util.MessageSerialExecutable;
import jeus.jms.common.util.SerialExecutor;
import jeus.jms.common.util.log.JeusMessage_JMS1;
import jeus.jms.common.util.log.LogUtils;
import jeus.jms.server.message.ServerMessage;
import jeus.transport.MessageTransport;
import jeus.util.logging.JeusLogger;

public abstract class MessageWriter<E extends JMSRemoteEntry> extends MessageSerialExecutable<MessageContainer> {
	protected final static JeusLogger logger = LogUtils.getLogger(MessageWriter.class);
	protected final E entry;
	/**
	 * Volatile so the value set in setTransport is seen by the thread running postProcess, which
	 * stamps it on each written packet.
	 */
	private volatile int packetVersion;
	private MessageTransport transport;
	/**
	 * Guarded by this object's monitor through the synchronized state methods, not by pendingLock.
	 */
	private ConnectionState state;
	/**
	 * Guards only pendingBatchMessage, separately from the monitor used for state.
	 */
	private final Object pendingLock;
	/**
	 * The batch that new batchable messages join; it is already queued, so additions to it need no
	 * new enqueue.
	 */
	private BatchMessage pendingBatchMessage;

	public MessageWriter(E entry, MessageTransport transport) {
		this.state = ConnectionState.ACTIVE;
		this.pendingLock = new Object();
		this.entry = entry;
		this.transport = transport;
		this.packetVersion = entry.getPacketVersion();
	}

	public void setTransport(MessageTransport transport) {
		// Takes the new transport only if the current state may move to ACTIVE; otherwise the
		// transport and version stay as they were.
		if (this.changeState(ConnectionState.ACTIVE)) {
			this.transport = transport;
			this.packetVersion = this.entry.getPacketVersion();
			// Resume comes only after the transport and version are set, so queued messages are
			// written with the new ones.
			this.resume();
		}

	}

	public boolean isExecutable() {
		// RECOVER and CLOSED both stop execution here even when messages are queued.
		return this.isActive() && super.isExecutable();
	}

	public void sendNow(MessageContainer packet) throws IOException {
		// Direct packets skip getToBeEnqueued, so they are never batched.
		if (packet.isDirect()) {
			this.sendDirect(packet);
		} else {
			this.enqueue(packet);
			// Enqueuing first and then scheduling this writer lets the executor drain whatever is
			// queued, including the packet just added.
			this.getWriteExecutor().execute(this);
		}

	}

	public void enqueue(MessageContainer packet) throws IOException {
		// Reset so that the setSent(true) in postProcess reflects this write.
		packet.setSent(false);
		MessageContainer toBeEnqueued = this.getToBeEnqueued(packet);
		// Null means the packet joined a batch that is already queued.
		if (toBeEnqueued != null) {
			this.enqueueMessage(toBeEnqueued);
		}

	}

	public void sendDirect(MessageContainer packet) {
		packet.setSent(false);
		this.execute(packet);
	}

	private MessageContainer getToBeEnqueued(MessageContainer packet) throws IOException {
		// Packets that are not write-optimized are queued as they are, without conversion.
		if (!packet.isWriteOptimize()) {
			return packet;
		} else {
			IntermediateSendMessage writableMessage = this.getWritableMessage(packet);
			MessageContainer toBeEnqueued = null;
			// Batching needs the global property, entry.isUpperVersion(2, 3), a packet that isn't
			// delayed and canBatch; otherwise the writable form is queued alone.
			if (JeusJMSProperties.USE_BATCH_MESSAGE && this.entry.isUpperVersion(2, 3) && !packet.isDelayed()
					&& packet.canBatch()) {
				synchronized (this.pendingLock) {
					// a message added to the pending batch needs no separate enqueue
					if (this.pendingBatchMessage != null && this.pendingBatchMessage.addMessage(writableMessage)) {
						;
					} else {
						// When there is no pending batch or addMessage refuses the message, a new
						// batch with this packet's entry and broker IDs replaces it and is
						// returned for enqueue; later batchable packets join it until it refuses
						// them.
						this.pendingBatchMessage = null;
						MetaHeader metaHeader = new MetaHeader();
						metaHeader.setEntryID(packet.getEntryID());
						metaHeader.setBrokerID(packet.getBrokerID());
						metaHeader.setTargetID(MetaHeader.ENTRY);
						this.pendingBatchMessage = new BatchMessage(metaHeader);
						this.pendingBatchMessage.addMessage(writableMessage);
						toBeEnqueued = this.pendingBatchMessage;
					}
				}
			} else {
				toBeEnqueued = writableMessage;
			}

			return toBeEnqueued;
		}
	}

	public abstract IntermediateSendMessage getWritableMessage(MessageContainer packet) throws IOException;

	/**
	 * The executor that drains the queue: the entry's internal serial executor.
	 */
	protected SerialExecutor getWriteExecutor() {
		return this.entry.getInternalSerialExecutor();
	}

	protected void preProcess(MessageContainer message) {
		// the produce pipeline's batches come as their writable form, already disabled
		if (message instanceof BatchMessage) {
			((BatchMessage) message).disable();
		}

	}

	/**
	 * Expired or ignored messages are dropped without being written. A failed write is told to the
	 * message's event listener before it reaches executionFailed.
	 */
	public boolean process(MessageContainer message) throws Exception {
		// Both branches return true, so a dropped expired or ignored message is reported the same
		// as a written one.
		if (!message.isExpired() && !message.isIgnored()) {
			try {
				this.sendMessage(message);
			} catch (Exception e) {
				MessageEventListener listener = message.getEventListener();
				if (listener != null)
					listener.onFailed(message, e);
				// Rethrown after the listener is told, so the base executor still sees the
				// failure.
				throw e;
			}
			return true;
		} else {
			return true;
		}
	}

	public boolean postProcess(MessageContainer packet, int result) {
		// A processed packet is marked sent, stamped with the current packet version and told it
		// was written to the entry; any other result ends the current execution instead.
		if (RESULT_PROCESSED == result) {
			packet.setSent(true);
			packet.setRefreshedVersion(this.packetVersion);
			packet.onWritten(this.entry);
		} else {
			this.executingCompleted();
		}

		super.postProcess(packet, result);
		// Only RESULT_FAILED returns false.
		return RESULT_FAILED != result;
	}

	public void executionFailed(MessageContainer message, Throwable t) {
		// Only logs; the message is not requeued here.
		if (LogUtils.isLoggable(logger, JeusMessage_JMS1._1010_LEVEL)) {
			LogUtils.log(logger, JeusMessage_JMS1._1010_LEVEL, JeusMessage_JMS1._1010, this, message, t);
		}

	}

	protected void sendMessage(MessageContainer message) throws IOException {
		// A closed state or a null transport, as after shutdown, fails the write with IOException,
		// which process passes to the listener.
		if (!this.isClosed() && this.transport != null) {
			if (LogUtils.isLoggable(logger, JeusMessage_JMS1._1001_LEVEL)) {
				LogUtils.log(logger, JeusMessage_JMS1._1001_LEVEL, JeusMessage_JMS1._1001, message, this);
			}

			// For message type 70 wrapping a ServerMessage, the server message's client copy is
			// sent instead, as a FileMessageImpl with setURLOnly(false).
			if (message instanceof IntermediateSendMessage && message.getMessageType() == 70) {
				MessageContainer messageContainer = ((IntermediateSendMessage) message).getMessageContainer();
				if (messageContainer instanceof ServerMessage) {
					FileMessageImpl fileMsg = (FileMessageImpl) ((ServerMessage) messageContainer)
							.getClientMessageCopy();
					fileMsg.setURLOnly(false);
					message = fileMsg;
				}
			}

			this.transport.oneway(message);
		} else {
			throw new IOException("Connection is closed.");
		}
	}

	public boolean resetTransport() {
		// Returns false without suspending when the state can't move to CLOSED; on success the
		// queue stays stopped until setTransport resumes it.
		if (this.changeState(ConnectionState.CLOSED)) {
			this.suspend();
			return true;
		} else {
			return false;
		}
	}

	public void prepareShutdown() {
		// Uses setState, so CLOSING is set from any state; isActive still counts CLOSING, so
		// isExecutable keeps allowing writes.
		this.setState(ConnectionState.CLOSING);
	}

	public void shutdown() {
		// Unlike resetTransport this forces CLOSED without checking isChangeableTo, and clearing
		// the transport makes later sendMessage calls throw.
		this.setState(ConnectionState.CLOSED);
		this.suspend();
		this.transport = null;
	}

	public void flush() {
		this.startExecution();
	}

	public void startRecovery() {
		this.changeState(ConnectionState.RECOVER);
	}

	public void endRecovery() {
		// Only changes state; it doesn't call resume as setTransport does.
		this.changeState(ConnectionState.ACTIVE);
	}

	public void failedRecovery() {
		this.changeState(ConnectionState.CLOSED);
	}

	synchronized void setState(ConnectionState state) {
		this.state = state;
	}

	public synchronized boolean isClosed() {
		return this.state == ConnectionState.CLOSED;
	}

	synchronized boolean isActive() {
		return this.state == ConnectionState.ACTIVE || this.state == ConnectionState.CLOSING;
	}

	synchronized boolean changeState(ConnectionState change) {
		// ConnectionState.isChangeableTo decides which transitions are allowed; a refused change
		// leaves the state as it is and returns false.
		if (this.state.isChangeableTo(change)) {
			this.state = change;
			return true;
		} else {
			return false;
		}
	}

	public String toString() {
		return this.entry + "[" + this.entry.getRemoteAddress() + "]";
	}
}
