// Stand-in for the host application server's UDP sender: each message goes out as one datagram.
package jeus.transport.udp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;

import jeus.io.buffer.Buffer;
import jeus.transport.TransportException;

public class UDPSenderTransport extends UDPTransport {
	UDPSenderTransport(UDPTransportConfig config) throws TransportException {
		super(config);
	}

	@Override
	public void start() throws TransportException {
		try {
			socket = open(false);
		} catch (IOException e) {
			throw new TransportException("Opening " + this + " failed.", e);
		}
	}

	/** Sends the remaining bytes of the buffer as one datagram. */
	public void sendMessage(Buffer buffer) throws IOException {
		DatagramSocket current = socket;
		if (current == null)
			throw new TransportException(this + " is not started.");
		current.send(new DatagramPacket(buffer.array(), buffer.arrayOffset() + buffer.position(), buffer.remaining(),
				group, config.getPort()));
	}
}
