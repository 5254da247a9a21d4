// Stand-in for the host application server's transport layer: "jeus" gives TCP transports, "udp" UDP ones.
package jeus.transport;

import jeus.transport.jeus.JEUSTransportFactory;
import jeus.transport.udp.UDPTransportFactory;

/**
 * Hands out one shared factory per type and throws for other names; the base bind always fails.
 */
public abstract class TransportFactory {
	private static final TransportFactory jeus = new JEUSTransportFactory();
	private static final TransportFactory udp = new UDPTransportFactory();

	public static TransportFactory getTransportFactory(String type) throws TransportException {
		if ("jeus".equals(type))
			return jeus;
		if ("udp".equals(type))
			return udp;
		throw new TransportException("Unknown transport type " + type);
	}

	public abstract TransportConfig createTransportConfig();

	public TransportServer bind(TransportConfig config) throws TransportException {
		throw new TransportException(getClass().getSimpleName() + " makes no transport server.");
	}

	public abstract Transport connect(TransportConfig config) throws TransportException;
}
