/*
 * Topic subscriber on a temporary destination, built on the local consumer. It keeps its own copy
 * of noLocal so getNoLocal can report it, and it exposes the manager's destination as a Topic. If
 * that destination is not a Topic, the constructor throws ClassCastException.
 */
package jeus.jms.client.facility.consumer;

import javax.jms.JMSException;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicSubscriber;

import jeus.jms.client.facility.TemporaryDestinationManager;

public class JeusLocalTopicSubscriber extends jeus.jms.client.facility.consumer.JeusLocalMessageConsumer implements TopicSubscriber {
    private boolean noLocal;
    private Topic topic;

    public JeusLocalTopicSubscriber(Session session, TemporaryDestinationManager manager, String selector, boolean noLocal) {
        super(session, manager, selector, noLocal);
        topic = (Topic)manager.getDestination();
        this.noLocal = noLocal;
    }

    public Topic getTopic() throws JMSException {
        checkClosed();
        return topic;
    }

    public boolean getNoLocal() throws JMSException {
        checkClosed();
        return noLocal;
    }
    
    /**
     * Suffix used in the consumer name.
     */
    String getPartialIdentity()
    {    
        return ".LTMC";
    }
}
