// Stand-in for the host application server's TCP transport factory: servers that take the
// connections of one virtual id from a shared listener, and client connections.
package jeus.transport.jeus;

import jeus.transport.Transport;
import jeus.transport.TransportConfig;
import jeus.transport.TransportException;
import jeus.transport.TransportFactory;
import jeus.transport.TransportServer;

public class JEUSTransportFactory extends TransportFactory {
	@Override
	public TransportConfig createTransportConfig() {
		return new JEUSTransportConfig();
	}

	@Override
	public TransportServer bind(TransportConfig config) throws TransportException {
		return new JEUSTransportServer((JEUSTransportConfig) config);
	}

	/** A transport that MessageTransport.connect then connects. */
	@Override
	public Transport connect(TransportConfig config) throws TransportException {
		return new JEUSTransport((JEUSTransportConfig) config);
	}
}
