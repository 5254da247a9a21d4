package jeus.jms.common.util;

import javax.jms.JMSException;

import jeus.jms.common.message.MessageContainer;

/**
 * Handles messages addressed to one facility, and the failures of those it could not handle.
 */
public interface MessageHandler {

	void handleMessage(MessageContainer mc) throws JMSException;

	void handleException(MessageContainer mc, JMSException ex);
}
