package jeus.jms;

import java.net.URL;

import javax.jms.JMSException;
import javax.jms.Message;

/**
 * A message that carries the content of a file. The sender names the file by URL; the receiver
 * gets the URL of its stored copy.
 */
public interface FileMessage extends Message {

	URL getURL();

	void setURL(URL url) throws JMSException;
}
