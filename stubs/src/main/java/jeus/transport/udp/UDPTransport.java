// Stand-in for the host application server's UDP transport: a socket for a group address and
// port. For a multicast address it uses the loopback interface with a time-to-live of 0, so
// datagrams stay on this machine; any other address gets plain datagrams.
package jeus.transport.udp;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;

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
			this.group = InetAddress.getByName(config.getHost());
		} catch (IOException e) {
			throw new TransportException("Unknown address " + config.getHost() + ".", e);
		}
	}

	protected DatagramSocket open(boolean receive) throws IOException {
		if (!group.isMulticastAddress())
			return receive ? new DatagramSocket(config.getPort(), group) : new DatagramSocket();
		MulticastSocket multicast = receive ? new MulticastSocket(config.getPort()) : new MulticastSocket();
		NetworkInterface loopback = NetworkInterface.getByInetAddress(InetAddress.getLoopbackAddress());
		if (loopback != null)
			multicast.setNetworkInterface(loopback);
		multicast.setTimeToLive(0);
		multicast.setLoopbackMode(false);
		if (receive)
			multicast.joinGroup(group);
		return multicast;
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
