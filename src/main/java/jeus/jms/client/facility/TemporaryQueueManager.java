/*
 * Hands each temporary-queue message to one accepting consumer, trying them round-robin from a
 * shared cursor. Messages no consumer accepts stay pending in arrival order and are retried when a
 * consumer is added or a started consumer notifies. The list and cursor change only inside
 * synchronized methods.
 */
package jeus.jms.client.facility;

import java.util.Iterator;
import java.util.LinkedList;

import javax.jms.JMSException;

import jeus.jms.client.facility.consumer.LocalMessageConsumerFacility;
import jeus.jms.common.destination.JeusTemporaryQueue;
import jeus.jms.common.message.ClientMessage;

/**
 * Each message of a temporary queue goes to one consumer that accepts it, taken in turn. A message
 * that no consumer accepts waits for one.
 */
public class TemporaryQueueManager extends TemporaryDestinationManager {
	private final LinkedList<ClientMessage> pending = new LinkedList<ClientMessage>();
	/**
	 * Position in the consumer list to try first; it moves just past the consumer that took the
	 * last message. With 3 consumers and next 2, if the consumer at index 0 accepts (i=1), next
	 * becomes (2+1+1)%3=1.
	 */
	private int next;

	public TemporaryQueueManager(JeusTemporaryQueue queue) {
		super(queue);
	}

	@Override
	public synchronized void produce(ClientMessage message) throws JMSException {
		if (!deliver(message))
			pending.addLast(message);
	}

	@Override
	protected synchronized void deliverPending() {
		Iterator<ClientMessage> it = pending.iterator();
		while (it.hasNext()) {
			try {
				if (deliver(it.next()))
					it.remove();
			} catch (JMSException e) {
				// The message is not removed, so it is tried again on the next pass.
				handleException(null, e);
			}
		}
	}

	private boolean deliver(ClientMessage message) throws JMSException {
		// With no consumers the loop never runs, so nothing is taken modulo zero and the message
		// stays pending.
		LocalMessageConsumerFacility[] targets = consumers.toArray(new LocalMessageConsumerFacility[consumers.size()]);
		for (int i = 0; i < targets.length; i++) {
			LocalMessageConsumerFacility consumer = targets[(next + i) % targets.length];
			if (!consumer.isClosed() && consumer.isAcceptable(message)) {
				next = (next + i + 1) % targets.length;
				consumer.handleMessage(message);
				return true;
			}
		}
		return false;
	}
}
