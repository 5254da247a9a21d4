package jeus.jms.common.message;

import javax.jms.JMSException;

/**
 * A message was written but the connection failed before the broker confirmed it, so whether it
 * arrived is unknown.
 */
public class MessageSendException extends JMSException {
	private static final long serialVersionUID = 1L;

	private final transient ClientMessage clientMessage;

	public MessageSendException(ClientMessage message) {
		super("delivery of " + message.getJMSMessageID() + " is unknown");
		this.clientMessage = message;
	}

	public ClientMessage getClientMessage() {
		return clientMessage;
	}
}
