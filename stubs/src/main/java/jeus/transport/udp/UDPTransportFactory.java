// Stand-in for the host application server's UDP transport factory: a sender (connect) and a
// receiver (bind) for a group address and port.
package jeus.transport.udp;

import jeus.transport.Transport;
import jeus.transport.TransportConfig;
import jeus.transport.TransportException;
import jeus.transport.TransportFactory;

public class UDPTransportFactory extends TransportFactory {
	@Override
	public TransportConfig createTransportConfig() {
		return new UDPTransportConfig();
	}

	public UDPReceiverTransport bind(UDPTransportConfig config) throws TransportException {
		return new UDPReceiverTransport(config);
	}

	@Override
	public Transport connect(TransportConfig config) throws TransportException {
		return new UDPSenderTransport((UDPTransportConfig) config);
	}
}
