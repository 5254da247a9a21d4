// Stand-in for the host application server's UDP transport: a socket for a group address and
// port. No datagram goes to a real multicast group: a multicast address is carried on the
// loopback, to the receiver bound to 127.0.0.1 and that port (one per port on this machine, which
// the receive entries of one JVM share); any other address gets plain datagrams.
package jeus.transport.udp;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;

import jeus.transport.Transport;
import jeus.transport.TransportException;
import jeus.transport.TransportListener;

public abstract class UDPTransport implements Transport {
	protected final UDPTransportConfig config;
	protected final InetAddress group;
	protected volatile DatagramSocket socket;
	protected volatile TransportListener listener;

	UDPTransport(UDPTransportConfig config) throws TransportException {
		this.config = config;
		try {
			InetAddress address = InetAddress.getByName(config.getHost());
			this.group = address.isMulticastAddress() ? InetAddress.getLoopbackAddress() : address;
		} catch (IOException e) {
			throw new TransportException("Unknown address " + config.getHost() + ".", e);
		}
	}

	protected DatagramSocket open(boolean receive) throws IOException {
		return receive ? new DatagramSocket(config.getPort(), group) : new DatagramSocket();
	}

	@Override
	public void stop() {
		DatagramSocket current = socket;
		socket = null;
		if (current != null)
			current.close();
	}

	@Override
	@Deprecated
	public void stop(Object[] lastMessages) {
		stop();
	}

	@Override
	public boolean isRunning() {
		return socket != null;
	}

	@Override
	public boolean isConnected() {
		return socket != null;
	}

	@Override
	public void setTransportListener(TransportListener listener) {
		this.listener = listener;
	}

	@Override
	public String getRemoteAddress() {
		return config.getHost() + ":" + config.getPort();
	}

	@Override
	public String toString() {
		return config.getName() + "[" + getRemoteAddress() + "]";
	}
}
