package jeus.jms.client.facility.consumer;

import jeus.jms.client.facility.ClientFacility;

/**
 * A facility that receives messages: a message consumer of a session or a connection consumer.
 */
public interface ConsumerFacility extends ClientFacility {
}
