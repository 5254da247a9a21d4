package jeus.jms.common.comm;

import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import jeus.jms.client.comm.TransportConnector;

/**
 * Each enumeration begins one connector further than the one before, so connections spread
 * evenly over the servers.
 */
public class RoundRobinPolicy extends ServerSelectionPolicy {
	private final AtomicInteger next = new AtomicInteger();

	public RoundRobinPolicy(List<TransportConnector> connectors) {
		super(connectors);
	}

	@Override
	public Enumeration<TransportConnector> getConnectorEnumeration() {
		TransportConnector[] array = connectors.toArray(new TransportConnector[connectors.size()]);
		int begin = array.length == 0 ? 0 : (next.getAndIncrement() & 0x7fffffff) % array.length;
		return new ConnectorEnumeration(array, begin);
	}

	@Override
	public String getType() {
		return ServerSelectionPolicyFactory.ROUND_ROBIN_POLICY;
	}
}
