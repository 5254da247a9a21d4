package jeus.jms.client.facility.consumer;

import javax.jms.ConnectionConsumer;

/**
 * A connection consumer, which hands its messages to the sessions of a server session pool.
 */
public interface ConnectionConsumerFacility extends ConsumerFacility, ConnectionConsumer {
}
