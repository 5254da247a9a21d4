package jeus.jms.server;

import javax.jms.JMSException;

import jeus.jms.server.message.ServerMessage;

/**
 * Implementations may throw JMSException when they can't handle the incoming message.
 */
public interface IncomingMessageHandler {
	public void handleIncomingMessage(ServerMessage message) throws JMSException;
}
