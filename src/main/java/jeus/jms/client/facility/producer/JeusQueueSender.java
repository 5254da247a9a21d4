package jeus.jms.client.facility.producer;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.QueueSender;
import javax.jms.Session;

import jeus.jms.common.destination.DestinationIdentity;

/**
 * A queue-typed producer. getQueue casts the producer's destination to Queue, and the send forms
 * that take a Queue upcast it to Destination, so they follow the base class path for a named
 * destination: they are rejected when the sender already has its own destination.
 */
public class JeusQueueSender extends JeusMessageProducer implements QueueSender {
    public JeusQueueSender(Session session, DestinationIdentity destination, int producerID) {
        super(session, destination, producerID);
    }

    public Queue getQueue() throws JMSException {
        return (Queue) getDestination();
    }

    public void send(Queue queue, Message message) throws JMSException {
        // The cast picks the Destination overload of the base class, not this method again.
        send((javax.jms.Destination) queue, message);
    }

    public void send(Queue queue, Message message, int deliveryMode, int priority, long timeToLive) throws JMSException {
        send((javax.jms.Destination) queue, message, deliveryMode, priority, timeToLive);
    }
}
