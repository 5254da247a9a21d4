/*
 * Queue consumer: a plain message consumer on a queue, never durable or shared, with noLocal
 * always false.
 */
package jeus.jms.client.facility.consumer;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueReceiver;
import javax.jms.Session;

import jeus.jms.common.destination.DestinationIdentity;

public class JeusQueueReceiver extends JeusMessageConsumer implements QueueReceiver {
	public JeusQueueReceiver(Session session, Queue queue, String selector) {
		super(session, (DestinationIdentity) queue, selector, false);
	}

	public Queue getQueue() throws JMSException {
		checkClosed();
		return (Queue) getDestination();
	}

	String getPartialIdentity() {
		// The tag placed between the session name and the consumer ID in the consumer name.
		return ".QMC";
	}
}
