package jeus.jms.client.facility.consumer;

import jeus.jms.common.message.ClientMessage;

/**
 * A consumer of a temporary destination, fed by the destination's manager in this client.
 */
public interface LocalMessageConsumerFacility extends MessageConsumerFacility {
	/**
	 * Whether the message passes the consumer's noLocal setting and selector.
	 */
	boolean isAcceptable(ClientMessage message);
}
