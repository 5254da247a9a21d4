package jeus.jms.client.comm;

import java.io.IOException;

import jeus.jms.client.JMSRemoteServerEntry;
import jeus.jms.common.message.IntermediateSendMessage;
import jeus.jms.common.message.MessageContainer;
import jeus.transport.MessageTransport;

/**
 * Writes to a non-blocking transport, which takes the packets in the NIO form.
 */
public class ClientNIOMessageWriter extends ClientMessageWriter {
	public ClientNIOMessageWriter(JMSRemoteServerEntry entry, MessageTransport transport) {
		super(entry, transport);
	}

	@Override
	public IntermediateSendMessage getWritableMessage(MessageContainer packet) throws IOException {
		return packet.getWritableMessage(true);
	}
}
