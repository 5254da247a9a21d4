package jeus.jms.client.facility.consumer;

import javax.jms.Session;
import javax.jms.Topic;

/**
 * A subscriber of a durable subscription: the broker keeps the subscription's messages while no
 * subscriber is active. A shared one (JMS 2.0) may have several subscribers at once and needs no
 * client ID.
 */
public class DurableTopicSubscriber extends JeusTopicSubscriber {
	public DurableTopicSubscriber(Session session, Topic topic, String name, String selector, boolean noLocal) {
		this(session, topic, name, selector, noLocal, false);
	}

	public DurableTopicSubscriber(Session session, Topic topic, String name, String selector, boolean noLocal, boolean shared) {
		super(session, topic, selector, noLocal, name, true, shared);
	}

	String getPartialIdentity() {
		return ".DMC";
	}
}
