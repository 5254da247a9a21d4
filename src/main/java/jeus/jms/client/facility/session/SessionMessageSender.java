package jeus.jms.client.facility.session;

import javax.jms.JMSException;

import jeus.jms.common.message.ClientMessage;

/**
 * Sends the messages a session produced to the broker.
 */
public class SessionMessageSender {
	protected final JeusSession session;

	public SessionMessageSender(JeusSession session) {
		this.session = session;
	}

	/**
	 * @param sync whether to wait for the broker's reply
	 */
	public void send(ClientMessage message, boolean sync) throws JMSException {
		session.sendMessage(message, sync);
	}

	/**
	 * Whether this sender keeps messages in a local persistent queue when the broker cannot be
	 * reached.
	 */
	public boolean isSupportLPQ() {
		return false;
	}

	/**
	 * Nothing is held by this sender.
	 */
	public void close() {
	}

	public String toString() {
		return getClass().getSimpleName() + "[" + session + "]";
	}
}
