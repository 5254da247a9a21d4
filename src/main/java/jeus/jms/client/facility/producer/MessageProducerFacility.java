package jeus.jms.client.facility.producer;

import jeus.jms.client.facility.ClientFacility;

/**
 * A producer of a session.
 */
public interface MessageProducerFacility extends ClientFacility {
}
