package jeus.jms.client.util;

import java.util.ArrayList;
import java.util.List;

import jeus.jms.common.message.ClientMessage;
import jeus.jms.common.util.MessageSerialExecutable;

/**
 * A serial queue of client messages. A subclass may put another queue in place in init, and is
 * told through messageAvailable that a message was queued.
 */
public abstract class ClientMessageSerialExecutable extends MessageSerialExecutable<ClientMessage> {
	protected ClientMessageSerialExecutable() {
		init();
	}

	/**
	 * Called by the constructor before any message is queued.
	 */
	protected void init() {
	}

	@Override
	public void enqueueMessage(ClientMessage message) {
		super.enqueueMessage(message);
		messageAvailable();
	}

	/**
	 * Called after a message was queued. Nothing is started by default: the owner starts the
	 * execution.
	 */
	protected void messageAvailable() {
	}

	/**
	 * Takes the first queued message, or null when the queue is empty.
	 */
	public ClientMessage dequeueMessage() {
		synchronized (getExecutingLock()) {
			return messages.pollFirst();
		}
	}

	public List<ClientMessage> queuedMessages() {
		synchronized (getExecutingLock()) {
			return new ArrayList<ClientMessage>(messages);
		}
	}
}
