package jeus.jms;

import java.net.URL;

import javax.jms.JMSException;
import javax.jms.QueueSession;

/**
 * Queue session that can also create file messages.
 */
public interface JeusQueueSession extends QueueSession {

	FileMessage createFileMessage() throws JMSException;

	FileMessage createFileMessage(URL url) throws JMSException;
}
