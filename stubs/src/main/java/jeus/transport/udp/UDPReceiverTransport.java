// Stand-in for the host application server's UDP receiver: a thread hands each datagram, as a
// byte[], to the listener in the order received.
package jeus.transport.udp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.Arrays;

import jeus.transport.MulticastTransportListener;
import jeus.transport.TransportException;
import jeus.transport.TransportListener;

public class UDPReceiverTransport extends UDPTransport {
	UDPReceiverTransport(UDPTransportConfig config) throws TransportException {
		super(config);
	}

	@Override
	public void start() throws TransportException {
		final DatagramSocket opened;
		try {
			opened = open(true);
		} catch (IOException e) {
			throw new TransportException("Opening " + this + " failed.", e);
		}
		socket = opened;
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				receive(opened);
			}
		}, "UDPReceiver[" + getRemoteAddress() + "]");
		thread.setDaemon(true);
		thread.start();
	}

	private void receive(DatagramSocket opened) {
		byte[] data = new byte[config.getBufferSize() > 0 ? config.getBufferSize() : 65507];
		while (socket == opened) {
			DatagramPacket packet = new DatagramPacket(data, data.length);
			try {
				opened.receive(packet);
			} catch (IOException e) {
				if (socket == opened) {
					stop();
					TransportListener current = listener;
					if (current != null)
						current.onException(this, e);
				}
				return;
			}
			TransportListener current = listener;
			if (current == null)
				continue;
			try {
				current.onMessage(this, Arrays.copyOfRange(data, packet.getOffset(), packet.getOffset() + packet.getLength()));
			} catch (Exception e) {
				if (current instanceof MulticastTransportListener)
					((MulticastTransportListener) current).onFailedMessage(this,
							e instanceof TransportException ? (TransportException) e : new TransportException(e.toString(), e));
			}
		}
	}
}
