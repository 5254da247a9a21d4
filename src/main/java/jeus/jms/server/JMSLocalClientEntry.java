/*
 * Serves a client that runs in the same JVM as the server, with no socket in between. Packets the
 * server sends go through the serial `writer`, which hands each one straight to the paired
 * `JMSServerEntry`'s `receiveData`. Packets arriving from that client have any `ClientMessage`
 * wrapped into a `ServerMessage` before the base class handles them. The `closed` flag gates the
 * lifecycle: `start` opens the entry and registers it with the first service channel, and
 * `prepareShutdown` closes it, runs the writer's `startExecution` and deregisters it.
 */
package jeus.jms.server;

import java.io.IOException;
import java.util.Iterator;

import javax.jms.JMSException;

import jeus.jms.client.JMSServerEntry;
import jeus.jms.common.JMSBaseEntry;
import jeus.jms.common.comm.FileMessageAssembler;
import jeus.jms.common.message.BatchMessage;
import jeus.jms.common.message.ClientMessage;
import jeus.jms.common.message.FileMessageImpl;
import jeus.jms.common.message.MessageContainer;
import jeus.jms.common.util.JMSExceptionFactory;
import jeus.jms.common.util.MessageSerialExecutable;
import jeus.jms.common.util.log.JeusMessage_JMS;
import jeus.jms.common.util.log.JeusMessage_JMS5;
import jeus.jms.common.util.log.LogUtils;
import jeus.jms.server.message.ServerMessage;
import jeus.jms.server.message.SubscriptionEvent;
import jeus.jms.server.message.SubscriptionMessage;
import jeus.jms.server.message.SubscriptionMessageEventListener;

public class JMSLocalClientEntry extends JMSClientEntry {
	/**
	 * Used only to build the `getRemoteAddress` text, which is always "localhost:-1" because no
	 * socket exists.
	 */
	private static final String SAME_VM_ADDR = "localhost";

	private static final int SAME_VM_PORT = -1;

	/**
	 * `sendData` queues packets for this handler on `internalExecutor`, while `sendDataDirectly`
	 * calls its `process` on the caller's thread.
	 */
	private MessageSerialExecutable<MessageContainer> writer;
	
	/**
	 * Recovers the numeric id from a name in the `createName` format. For example,
	 * "JMSClient-LE42" loses its prefix, leaving "LE42", which gives 42, and " LE7 " is trimmed to
	 * give 7. Null, blank or "JMSClient-RE3" give -1, and a remainder that is not a number, such
	 * as "LE" alone, makes `Long.valueOf` throw `NumberFormatException`.
	 */
	public static long parseName(String entryID) {
		if (entryID == null)
			return -1L;
		
		entryID = entryID.trim();
		if (entryID.length() == 0)
			return -1L;
		
		if (entryID.startsWith("JMSClient-")) {
			entryID = entryID.substring("JMSClient-".length());
		}
		
		if (entryID.startsWith("LE"))
			return Long.valueOf(entryID.substring(2));
		else 
			return -1L;
	}
	
	public JMSLocalClientEntry(JMSServerEntry serverEntry) throws JMSException {
		// Binds to the first channel of the service channel manager; the writer is created before
		// `init()` runs.
		super(JMSEngine.getJMSServiceChannelManager().getFirstChannel());
		writer = new MessageHandlerImpl(serverEntry);
		init();
		if (LogUtils.isLoggable(logger, JeusMessage_JMS5._6881_LEVEL))
			LogUtils.log(logger, JeusMessage_JMS5._6881_LEVEL, JeusMessage_JMS5._6881, id);
	}
		
	@Override
	public void start() throws JMSException {
		// Only the call that flips `closed` from true to false starts the base class and registers
		// with the channel, so a repeated `start` while open does nothing.
		if (closed.compareAndSet(true, false)) {		
			super.start();
			channel.registerClientEntry(this);
		}
	}
	
	@Override
	public boolean isLessVersion(int major, int minor) {
		// A same-VM peer is never treated as an older protocol version.
		return false;
	}

	@Override
	public void sendData(MessageContainer packet) throws JMSException {
		// Rejects packets once `prepareShutdown` has set `closed`.
		if (closed.get()) 
			throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._2087, this);
		
		if (LogUtils.isLoggable(logger, JeusMessage_JMS5._6882_LEVEL))
			LogUtils.log(logger, JeusMessage_JMS5._6882_LEVEL, JeusMessage_JMS5._6882, packet, this);
		
		// Asynchronous: the packet is processed later, in order, by the writer.
		internalExecutor.execute(writer, packet);
	}
	
	@Override
	public void sendDataDirectly(MessageContainer packet) throws JMSException {
		try {
			// Skips both the `closed` check and the executor, and wraps any failure in a
			// `JMSException` naming the packet.
			writer.process(packet);
		} catch(Exception e) {
			throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._2570, packet, e.toString());
		}
	}
	
	@Override
	public void receiveData(MessageContainer packet) {
		if (LogUtils.isLoggable(logger, JeusMessage_JMS5._6883_LEVEL))
			LogUtils.log(logger, JeusMessage_JMS5._6883_LEVEL, JeusMessage_JMS5._6883, packet, this);
		
		// Only client messages are converted; admin and other packets reach the base class
		// unchanged.
		if (packet instanceof ClientMessage) {
			if (packet instanceof FileMessageImpl) {
				try {
					FileMessageAssembler assembler = new FileMessageAssembler(true);
					// The stored form replaces the file message before wrapping, and an
					// `IOException` becomes unchecked because `receiveData` declares no
					// exceptions.
					packet = assembler.storeFileMessage((FileMessageImpl) packet);
				} catch(IOException e) {
					e.printStackTrace();
					throw new RuntimeException(e.toString());
				}
			}
			packet = new ServerMessage((ClientMessage) packet);
		}
		
		super.receiveData(packet);
	}

	@Override
	public void deregisterClientChannel() {
		channel.deregisterClientEntry(this);
	}

	@Override
	public String createName() {
		// Produces the "JMSClient-LE<id>" form that `parseName` parses back.
		return "JMSClient-LE" + id;
	}

	@Override
	public boolean isRemote() {
		return false;
	}

	@Override
	public String getRemoteAddress() {
		return SAME_VM_ADDR + ":" + SAME_VM_PORT;
	}
	
	@Override
	public void prepareShutdown() {
		// Only the first call passes this check. Because `closed` is set before the writer runs,
		// `sendData` rejects new packets from here on.
		if (!closed.compareAndSet(false, true))
			return;
		
		if (LogUtils.isLoggable(logger, JeusMessage_JMS5._6884_LEVEL))
			LogUtils.log(logger, JeusMessage_JMS5._6884_LEVEL, JeusMessage_JMS5._6884, this);
		
		try {
			writer.startExecution();
		} catch (Throwable e) {
			if (LogUtils.isLoggable(logger, JeusMessage_JMS5._6885_LEVEL))
				LogUtils.log(logger, JeusMessage_JMS5._6885_LEVEL, JeusMessage_JMS5._6885, new Object[] {this, e.getMessage()}, e);
		}
		deregisterClientChannel();
	}
	
	@Override
	public void shutdown() {
		if (LogUtils.isLoggable(logger, JeusMessage_JMS5._6887_LEVEL))
			LogUtils.log(logger, JeusMessage_JMS5._6887_LEVEL, JeusMessage_JMS5._6887, this);
		
		try {
			// Each step has its own try block, so `clearResource` runs even when `prepareShutdown`
			// throws.
			prepareShutdown();
		} catch (Throwable e) {
			if (LogUtils.isLoggable(logger, JeusMessage_JMS5._6888_LEVEL))
				LogUtils.log(logger, JeusMessage_JMS5._6888_LEVEL, JeusMessage_JMS5._6888, new Object[] {this, e.getMessage()}, e);
		}
		
		try {
			clearResource();
		} catch (Throwable e) {
			if (LogUtils.isLoggable(logger, JeusMessage_JMS5._6889_LEVEL))
				LogUtils.log(logger, JeusMessage_JMS5._6889_LEVEL, JeusMessage_JMS5._6889, new Object[] {this, e.getMessage()}, e);
		}
	}
	
	/**
	 * Turns server-side messages back into client copies and hands them to the peer entry's
	 * `receiveData`.
	 */
	public class MessageHandlerImpl extends MessageSerialExecutable<MessageContainer> {
		private final JMSBaseEntry peer;

		private MessageHandlerImpl(JMSBaseEntry channel) {
			this.peer = channel;
		}

		@Override
		protected void preProcess(MessageContainer message) {
			// Before dispatch, subscription messages are reported to the global listener, if one
			// is set, and then the base `preProcess` runs.
			if (message.isSubscriptionMessage()) {
				SubscriptionMessageEventListener eventListener = SubscriptionMessage
						.getSubscriptionMessageEventListener();
				if (eventListener != null) {
					eventListener.onBeforeDispatch((SubscriptionMessage) message);
				}
			}
			super.preProcess(message);
		}

		@Override
		public boolean process(MessageContainer data) throws Exception {
			// Returns true on success; any failure is logged and rethrown as a `JMSException`.
			try {
				conveyReference(data);
				return true;
			} catch (Exception e) {
				if (LogUtils.isLoggable(logger, JeusMessage_JMS5._6890_LEVEL))
					LogUtils.log(logger, JeusMessage_JMS5._6890_LEVEL, JeusMessage_JMS5._6890, new Object[] {data, e}, e);
				
				throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._2082, e.toString());
			}
		}

		@Override
		public void exceptionOccurred(MessageContainer message, JMSException e) {
			// do nothing
		}

		private void conveyReference(MessageContainer packet) throws IOException {
			// A batch (the produce pipeline's acknowledgements) is conveyed member by member.
			if (packet instanceof BatchMessage) {
				for (Iterator<MessageContainer> i = ((BatchMessage) packet).getIterator(); i.hasNext();)
					conveyReference(i.next());
				return;
			}
			// Non-admin packets must be `ServerMessage` instances, or the cast fails. Admin
			// packets skip this block and go to the peer as they are.
			if (!packet.isAdminMessage()) {
				ServerMessage message = (ServerMessage) packet;
				
				// An expired message is dropped silently: the peer gets nothing and no
				// subscription events fire.
				if (message.isExpired())
					return;
				
				// The peer receives a client copy, not the server object itself.
				packet = message.getClientMessageCopy();
				
				// For a subscription message, the DISPATCHED event and then the after-dispatch
				// listener both run before the peer receives the copy.
				if (message.isSubscriptionMessage()) {
					((SubscriptionMessage) message).onSubscriptionEvent(SubscriptionEvent.DISPATCHED);

					SubscriptionMessageEventListener eventListener = SubscriptionMessage
							.getSubscriptionMessageEventListener();
					if (eventListener != null) {
						eventListener.onAfterDispatch((SubscriptionMessage) message);
					}
				}
			}
			peer.receiveData(packet);
		}
	}
}
