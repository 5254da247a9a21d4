package jeus.jms.client.facility.browser;

import java.util.Enumeration;
import java.util.List;
import java.util.NoSuchElementException;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueBrowser;

import jeus.jms.client.facility.session.AbstractSession;
import jeus.jms.common.message.ClientMessage;
import jeus.jms.common.util.JMSExceptionFactory;
import jeus.jms.common.util.log.JeusMessage_JMS;

/**
 * Browses a queue on the broker: the broker lists the IDs of the matching messages, and each
 * message is fetched by its ID while the enumeration goes on. When the list runs out, the broker
 * is asked for the messages that came after the last one seen.
 */
public class JeusQueueBrowser implements QueueBrowser {
	private final Queue queue;
	private final String selector;
	private final AbstractSession session;
	private volatile boolean closed;

	public JeusQueueBrowser(Queue queue, String selector, AbstractSession session) {
		this.queue = queue;
		this.selector = selector;
		this.session = session;
	}

	public Queue getQueue() throws JMSException {
		checkClosed();
		return queue;
	}

	public String getMessageSelector() throws JMSException {
		checkClosed();
		return selector;
	}

	public Enumeration getEnumeration() throws JMSException {
		checkClosed();
		return new MessageEnumeration(session.requestBrowseQueue(queue, selector, null));
	}

	public void close() throws JMSException {
		closed = true;
	}

	private void checkClosed() throws JMSException {
		if (closed)
			throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._2083, this, 1);
	}

	public String toString() {
		return "QueueBrowser[" + queue + (selector == null ? "" : ", " + selector) + "]";
	}

	private class MessageEnumeration implements Enumeration<ClientMessage> {
		private List<String> ids;
		private int index;
		private String lastID;
		private ClientMessage next;

		private MessageEnumeration(List<String> ids) {
			this.ids = ids;
		}

		/**
		 * A message taken off the queue since it was listed is skipped.
		 */
		public boolean hasMoreElements() {
			while (next == null && ids != null && !closed) {
				try {
					if (index < ids.size()) {
						lastID = ids.get(index++);
						try {
							next = session.requestBrowseMessage(queue, selector, lastID);
						} catch (JMSException gone) {
							// no longer in the queue
						}
					} else if (lastID == null) {
						ids = null;
					} else {
						ids = session.requestBrowseQueue(queue, selector, lastID);
						index = 0;
						if (ids != null && ids.isEmpty())
							ids = null;
					}
				} catch (JMSException e) {
					ids = null;
				}
			}
			return next != null;
		}

		public ClientMessage nextElement() {
			if (!hasMoreElements())
				throw new NoSuchElementException();
			ClientMessage message = next;
			next = null;
			return message;
		}
	}
}
