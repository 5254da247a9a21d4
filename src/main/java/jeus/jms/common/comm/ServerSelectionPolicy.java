/*
 * Base for policies that choose the order in which transport connectors are tried. Subclasses
 * supply the enumeration and type name, and ConnectorEnumeration gives them a wrap-around walk
 * over an array.
 */
package jeus.jms.common.comm;

import java.util.Collection;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;

import jeus.jms.client.comm.TransportConnector;
import jeus.jms.common.JMSServiceChannelAddress;

public abstract class ServerSelectionPolicy {
	protected List<TransportConnector> connectors;

	protected ServerSelectionPolicy(List<TransportConnector> connectors) {
		this.connectors = connectors;
	}

	public abstract Enumeration<TransportConnector> getConnectorEnumeration();

	/**
	 * Gathers the addresses of all connectors into one new list, in connector order.
	 */
	public Collection<JMSServiceChannelAddress> getAddresses() {
		List<JMSServiceChannelAddress> list = new LinkedList<JMSServiceChannelAddress>();
		for (TransportConnector connector: connectors) {
			list.addAll(connector.getAddresses());
		}

		return list;
	}

	public abstract String getType();

	/**
	 * Yields each connector exactly once, starting at beginIndex and wrapping around.
	 */
	protected static class ConnectorEnumeration implements Enumeration<TransportConnector> {

		private final TransportConnector[] connectors;

		private int index;
		private int count;

		public ConnectorEnumeration(TransportConnector[] connectors, int beginIndex) {
			this.connectors = connectors;
			this.index = beginIndex;
			this.count = 0;
		}

		public TransportConnector nextElement() {
			TransportConnector connector = connectors[index];
			// With three connectors and beginIndex 2, the order is 2, 0, 1.
			index = (index + 1)  % (connectors.length);
			count++;

			return connector;
		}

		public boolean hasMoreElements() {
			// Stops after connectors.length calls, so an empty array yields nothing.
			return count < connectors.length;
		}
	}
}
