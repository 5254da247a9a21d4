/*
 * Sends JMS messages to a multicast address and port over a UDP sender transport. init connects
 * the sender from the base config, start starts it, and sendData copies a message's buffers into
 * one buffer and sends it as one datagram. Receiving is not supported.
 */
package jeus.jms.common.comm;

import java.io.IOException;

import javax.jms.JMSException;

import jeus.io.buffer.Buffer;
import jeus.jms.common.message.MessageContainer;
import jeus.jms.common.util.JMSExceptionFactory;
import jeus.jms.common.util.log.JeusMessage_JMS;
import jeus.transport.TransportFactory;
import jeus.transport.udp.UDPSenderTransport;
import jeus.transport.udp.UDPTransportFactory;
import jeus.util.logging.message.ErrorMsgManager;

public class JMSMulticastSendEntry extends JMSMulticastBaseEntry {
    private UDPSenderTransport sender;

    public JMSMulticastSendEntry(String name, String multicastAddress, int multicastPort, int bufferSize, int threadPoolMinSize, int threadPoolMaxSize) {
        super(name, multicastAddress, multicastPort, bufferSize, threadPoolMinSize, threadPoolMaxSize);
    }

    public void init() throws Exception {
        UDPTransportFactory factory = (UDPTransportFactory) TransportFactory.getTransportFactory("udp");
        // Uses connect, where the receive entry uses bind.
        sender = (UDPSenderTransport) factory.connect(super.getMulticastConfig(factory));
	}

    public void start() throws Exception {
        try {
            sender.start();
        } catch (Throwable t) {
            // Any Throwable from starting the sender is wrapped as a checked Exception.
            throw new Exception(t);
        }
    }

    public void prepareShutdown() {
    }

    public void shutdown() {
        try {
            // The sender is null if init never ran; stop failures are swallowed.
            if( sender != null ) {
                sender.stop();
            }
        } catch (Throwable ignore) {
        }
    }

    public void shutdownAll() {
        shutdown();
    }

	public void sendData(MessageContainer packet) throws JMSException {
		try {
            Buffer[] buffers = packet.getWritableMessage().getWritablePacket();
            // Capacity is 8192 bytes per source buffer, so three buffers give a 24576-byte buffer.
            Buffer toBeSend = Buffer.allocate(8192 * buffers.length);
            for (Buffer buffer : buffers) {
                // Copies only each buffer's remaining bytes, taken from its backing array starting
                // at offset plus position.
                toBeSend.put(buffer, buffer.arrayOffset() + buffer.position(), buffer.remaining());
            }
            // Flipping limits the send to the bytes just copied.
            toBeSend.flip();
            sender.sendMessage(toBeSend);
		} catch (IOException e) {
			throw JMSExceptionFactory.createJMSException(e);
		}
    }

    public void receiveData(MessageContainer packet) throws IOException {
		// A send entry cannot receive, so this always throws.
		throw new UnsupportedOperationException(ErrorMsgManager.getErrorStringMessage(JeusMessage_JMS._31));
    }

    public void sendDataDirectly(MessageContainer packet) throws JMSException {
        // There is no separate direct path; it behaves exactly like sendData.
        sendData(packet);
    }

    public void onFailedMessage(MessageContainer packet, JMSException ex) {
    }

    public boolean isRemote() {
        return true;
    }
}
