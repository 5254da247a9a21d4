/*
 * Connection consumer of a durable subscription. It keeps the subscription name and puts it into
 * the create request the superclass sends.
 */
package jeus.jms.client.facility.consumer;

import javax.jms.ServerSessionPool;
import javax.jms.Topic;

import jeus.jms.client.facility.connection.JeusConnection;
import jeus.jms.common.message.admin.CreateConsumerMessage;

/**
 * A connection consumer of a durable subscription.
 */
public class DurableConnectionConsumer extends JeusConnectionConsumer {
	private final String subscriptionName;

	public DurableConnectionConsumer(JeusConnection connection, Topic topic, String subscriptionName, String selector,
			ServerSessionPool sessionPool, int maxMessages) {
		super(connection, topic, selector, sessionPool, maxMessages);
		this.subscriptionName = subscriptionName;
	}

	@Override
	CreateConsumerMessage newCreateConsumerMessage(String destinationName) {
		// 12 is the durable create code, the same one JeusMessageConsumer uses for durable
		// consumers; a plain create uses 11.
		CreateConsumerMessage message = new CreateConsumerMessage((byte) 12, destinationName);
		message.setDurableName(subscriptionName);
		return message;
	}
}
