package jeus.jms.common.destination;

import jeus.jms.client.facility.consumer.JeusLocalMessageConsumer;

/**
 * A temporary queue or topic, owned by the connection that created it.
 */
public interface TemporaryDestination {

	String getLocalName();

	long getTemporaryID();

	/**
	 * Tells the owning connection that a consumer of this destination closed.
	 */
	void consumerClosed(JeusLocalMessageConsumer consumer);
}
