package jeus.jms.client.facility;

import javax.jms.JMSException;

import jeus.jms.client.facility.consumer.LocalMessageConsumerFacility;
import jeus.jms.common.destination.JeusTemporaryTopic;
import jeus.jms.common.message.ClientMessage;

/**
 * Each message of a temporary topic goes to every subscriber that accepts it, each getting its
 * own copy. A message that finds no subscriber is dropped.
 */
public class TemporaryTopicManager extends TemporaryDestinationManager {
	public TemporaryTopicManager(JeusTemporaryTopic topic) {
		super(topic);
	}

	@Override
	public void produce(ClientMessage message) throws JMSException {
		for (LocalMessageConsumerFacility consumer : consumers) {
			if (!consumer.isClosed() && consumer.isAcceptable(message))
				consumer.handleMessage((ClientMessage) message.clone());
		}
	}
}
