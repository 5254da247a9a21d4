package jeus.jms;

import java.net.URL;

import javax.jms.JMSException;
import javax.jms.TopicSession;

/**
 * Topic session that can also create file messages.
 */
public interface JeusTopicSession extends TopicSession {

	FileMessage createFileMessage() throws JMSException;

	FileMessage createFileMessage(URL url) throws JMSException;
}
