/*
 * Value object naming a service channel; two addresses are equal only when host, port and virtual
 * ID all match, with null equal to null.
 */
package jeus.jms.common;

import java.io.Serializable;

/**
 * Address of a JMS service channel: host, port and, for a channel that shares a listener, its
 * virtual ID.
 */
public class JMSServiceChannelAddress implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String address;
	private final int port;
	private final String virtualID;

	public JMSServiceChannelAddress(String address, int port, String virtualID) {
		this.address = address;
		this.port = port;
		this.virtualID = virtualID;
	}

	public String getAddress() {
		return address;
	}

	public int getPort() {
		return port;
	}

	public String getVirtualID() {
		return virtualID;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof JMSServiceChannelAddress))
			return false;
		JMSServiceChannelAddress other = (JMSServiceChannelAddress) obj;
		return port == other.port && eq(address, other.address) && eq(virtualID, other.virtualID);
	}

	private static boolean eq(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}

	@Override
	public int hashCode() {
		// The virtual ID is left out, which still gives equal addresses the same hash; addresses
		// that differ only in it share a bucket.
		return (address == null ? 0 : address.hashCode()) * 31 + port;
	}

	@Override
	public String toString() {
		// Prints host:port, then /virtualID when there is one, for example h:9741/v1.
		return address + ":" + port + (virtualID == null ? "" : "/" + virtualID);
	}
}
