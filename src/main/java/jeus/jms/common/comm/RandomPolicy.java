/*
 * Chooses the connector a client tries first. Each call copies the connector list into an array
 * and wraps it in a ConnectorEnumeration that starts at a random index, so attempts spread over
 * the servers without any shared counter.
 */
package jeus.jms.common.comm;

import java.util.Enumeration;
import java.util.List;
import java.util.Random;

import jeus.jms.client.comm.TransportConnector;

/**
 * Each enumeration begins at a connector chosen at random.
 */
public class RandomPolicy extends ServerSelectionPolicy {
	private final Random random = new Random();

	public RandomPolicy(List<TransportConnector> connectors) {
		super(connectors);
	}

	@Override
	public Enumeration<TransportConnector> getConnectorEnumeration() {
		TransportConnector[] array = connectors.toArray(new TransportConnector[connectors.size()]);
		// An empty list starts at 0, because Random.nextInt(0) throws IllegalArgumentException.
		// With 3 connectors, begin is 0, 1 or 2.
		int begin = array.length == 0 ? 0 : random.nextInt(array.length);
		return new ConnectorEnumeration(array, begin);
	}

	@Override
	public String getType() {
		return ServerSelectionPolicyFactory.RANDOM_POLICY;
	}
}
