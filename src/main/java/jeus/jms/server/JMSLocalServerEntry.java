/*
 * Client-side entry for a connection to the broker in the same JVM, paired with a
 * `JMSLocalClientEntry` through `setMessagePeer`. That call must come first: `start` throws if no
 * peer is set, and `sendData` uses `sendQueue` directly. Outgoing messages are stamped with this
 * entry's id and the broker id, then queued to `MessageHandlerImpl`. The handler passes them,
 * cloned when not transacted, to the peer's `receiveData`. Incoming file messages are stored
 * before the base class receives them.
 */
package jeus.jms.server;

import java.io.IOException;

import javax.jms.JMSException;

import jeus.jms.client.JMSServerEntry;
import jeus.jms.client.comm.JMSServerEntryContext;
import jeus.jms.common.comm.FileMessageAssembler;
import jeus.jms.common.message.ClientMessage;
import jeus.jms.common.message.FileMessageImpl;
import jeus.jms.common.message.MessageContainer;
import jeus.jms.common.util.JMSExceptionFactory;
import jeus.jms.common.util.MessageSerialExecutable;
import jeus.jms.common.util.log.JeusMessage_JMS;
import jeus.jms.common.util.log.JeusMessage_JMS5;
import jeus.jms.common.util.log.LogUtils;

public class JMSLocalServerEntry extends JMSServerEntry {
	private MessageHandlerImpl sendQueue;

	public JMSLocalServerEntry(JMSServerEntryContext entryContext) {
		super(entryContext);

		// Fixed at 0, and `sendData` stamps this broker id on every message.
		this.brokerID = 0;

		this.brokerName = JMSEngine.getJMSEngine().getBrokerName();
		if (LogUtils.isLoggable(logger, JeusMessage_JMS5._7191_LEVEL))
			LogUtils.log(logger, JeusMessage_JMS5._7191_LEVEL, JeusMessage_JMS5._7191, new Object[] {brokerID, brokerName});
	}

	@Override
	public void start() throws Exception {
		// Only the closed-to-open transition starts the peer, whose own `start` registers it with
		// the service channel.
		if (closed.compareAndSet(true, false)) {
			if (sendQueue == null || sendQueue.peer == null) {
				throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._2088);
			}

			sendQueue.peer.start();
		}
	}
	
	@Override
	public boolean isLessVersion(int major, int minor) {
		return false;
	}

	/**
	 * Both sides share one id, which `sendData` later writes into each message as its entry ID.
	 */
	public void setMessagePeer(JMSLocalClientEntry peer) {
		sendQueue = new MessageHandlerImpl(peer);
		setId(peer.getId());
	}

	@Override
	public void sendData(MessageContainer message) throws JMSException {
		// Refuses to send when either this entry or its peer is closed.
		if (closed.get() || sendQueue.peer.closed.get())
			throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._2087, this);

		message.setEntryID(id);
		message.setBrokerID(brokerID);
		if (LogUtils.isLoggable(logger, JeusMessage_JMS5._7192_LEVEL))
			LogUtils.log(logger, JeusMessage_JMS5._7192_LEVEL, JeusMessage_JMS5._7192, message, this);
		internalExecutor.execute(sendQueue, message);
	}
	
	@Override
	public void sendDataDirectly(MessageContainer packet) throws JMSException {
		try {
			// Runs the handler on the caller's thread, without the `closed` check or the executor.
			sendQueue.process(packet);
		} catch(Exception e) {
			throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._2570, packet, e.toString());
		}
	}
	
	@Override
	public void receiveData(MessageContainer packet) {
		if (LogUtils.isLoggable(logger, JeusMessage_JMS5._7193_LEVEL))
			LogUtils.log(logger, JeusMessage_JMS5._7193_LEVEL, JeusMessage_JMS5._7193, packet, this);
		
		if (packet instanceof FileMessageImpl) {
			try {
				// Unlike the server side, the assembler is created with false here.
				FileMessageAssembler assembler = new FileMessageAssembler(false);
				packet = assembler.storeFileMessage((FileMessageImpl) packet);
			} catch (IOException e) {
				e.printStackTrace();
				throw new RuntimeException(e.toString());
			}
		}	

		super.receiveData(packet);
	}

	@Override
	public void prepareShutdown() {
		// Runs `startExecution` on the queue, then sends the close message. A failed close is only
		// logged, and `closed` is set at the end whatever happens.
		if (closed.get())
			return;

		sendQueue.startExecution();
		try {
			sendCloseMessage();
		} catch (JMSException e) {
			if (LogUtils.isLoggable(logger, JeusMessage_JMS5._7194_LEVEL))
				LogUtils.log(logger, JeusMessage_JMS5._7194_LEVEL, JeusMessage_JMS5._7194, e);
		}
		closed.set(true);
	}

	@Override
	public boolean isRemote() {
		return false;
	}

	@Override
	protected void switchover(short activeBrokerID) {
		// there is nothing
	}

	public class MessageHandlerImpl extends MessageSerialExecutable<MessageContainer> {
		private final JMSLocalClientEntry peer;

		public MessageHandlerImpl(JMSLocalClientEntry entry) {
			this.peer = entry;
		}

		@Override
		public boolean process(MessageContainer message) throws Exception {
			// Non-admin messages must be a `ClientMessage`. Non-transacted ones are cloned, so the
			// peer, which wraps the message into a `ServerMessage`, works on a separate object;
			// transacted ones are passed as they are.
			if (!message.isAdminMessage()) {
				ClientMessage clientMessage = (ClientMessage) message;
				if (!clientMessage.isTransacted()) {
					clientMessage = (ClientMessage) clientMessage.clone();
				}
				message = clientMessage;
			}
			peer.receiveData(message);
			return true;
		}

		@Override
		public boolean postProcess(MessageContainer packet, int result) {
			// Once processed, the packet's sent flag is cleared before the base `postProcess`.
			if (RESULT_PROCESSED == result)
				packet.setSent(false);

			return super.postProcess(packet, result);
		}
	}

	
}
