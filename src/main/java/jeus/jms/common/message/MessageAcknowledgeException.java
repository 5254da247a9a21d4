/*
 * JMS exception whose error code is the given ID's JMS message ID, with a default reason built
 * from the ID.
 */
package jeus.jms.common.message;

import javax.jms.JMSException;

@SuppressWarnings("serial")
public class MessageAcknowledgeException extends JMSException {
	public MessageAcknowledgeException(MessageID mid) {
		this("Message '" + mid.toString() + "' maybe lost.", mid);
	}

	public MessageAcknowledgeException(String reason, MessageID mid) {
		super(reason, mid.getJMSMessageID());
	}
}
