/*
 * Topic consumer whose public constructors choose a plain, durable or shared non-durable
 * subscription. All of them lead to one protected constructor that passes the flags on.
 */
package jeus.jms.client.facility.consumer;

import javax.jms.JMSException;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicSubscriber;

import jeus.jms.common.destination.DestinationIdentity;

public class JeusTopicSubscriber extends JeusMessageConsumer implements TopicSubscriber {
	public JeusTopicSubscriber(Session session, Topic topic, String selector, boolean noLocal) {
		this(session, topic, selector, noLocal, null);
	}

	/**
	 * @param name the durable subscription name, or null for a non-durable subscriber
	 */
	public JeusTopicSubscriber(Session session, Topic topic, String selector, boolean noLocal, String name) {
		// A non-null name makes it durable and never shared; for example, name "orders" gives
		// durable true, shared false and create op 12.
		this(session, topic, selector, noLocal, name, name != null, false);
	}

	/**
	 * A subscriber of the shared non-durable subscription of that name (JMS 2.0).
	 */
	public JeusTopicSubscriber(Session session, Topic topic, String selector, String sharedName) {
		// Shared non-durable: noLocal and durable are forced false, so the create request uses op
		// 11 with the shared flag set.
		this(session, topic, selector, false, sharedName, false, true);
	}

	protected JeusTopicSubscriber(Session session, Topic topic, String selector, boolean noLocal, String name,
			boolean durable, boolean shared) {
		super(session, (DestinationIdentity) topic, selector, noLocal, name, durable, shared);
	}

	public Topic getTopic() throws JMSException {
		checkClosed();
		return (Topic) getDestination();
	}

	public boolean getNoLocal() throws JMSException {
		checkClosed();
		return noLocal;
	}

	String getPartialIdentity() {
		return ".TMC";
	}
}
