package jeus.jms.client.facility.producer;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicPublisher;

import jeus.jms.common.destination.DestinationIdentity;

/**
 * A topic-typed producer whose publish forms map one to one onto the base class send overloads.
 * getTopic casts the bound destination to Topic. The forms that take a Topic count as sends that
 * name a destination, so they work only on a publisher made without a destination, and the others
 * only on one made with a destination.
 */
public class JeusTopicPublisher extends JeusMessageProducer implements TopicPublisher {
    public JeusTopicPublisher(Session session, DestinationIdentity destination, int producerID) {
        super(session, destination, producerID);
    }

    public Topic getTopic() throws JMSException {
        return (Topic) getDestination();
    }

    public void publish(Message message) throws JMSException {
        send(message);
    }

    public void publish(Message message, int deliveryMode, int priority, long timeToLive) throws JMSException {
        send(message, deliveryMode, priority, timeToLive);
    }

    public void publish(Topic topic, Message message) throws JMSException {
        // The Topic is passed as a Destination, so the named path and its checks apply.
        send(topic, message);
    }

    public void publish(Topic topic, Message message, int deliveryMode, int priority, long timeToLive) throws JMSException {
        send(topic, message, deliveryMode, priority, timeToLive);
    }
}
