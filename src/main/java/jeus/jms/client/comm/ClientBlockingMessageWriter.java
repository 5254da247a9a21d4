package jeus.jms.client.comm;

import java.io.IOException;

import jeus.jms.client.JMSRemoteServerEntry;
import jeus.jms.common.message.IntermediateSendMessage;
import jeus.jms.common.message.MessageContainer;
import jeus.transport.MessageTransport;

/**
 * Writes to a blocking transport, which takes the packets in the stream form.
 */
public class ClientBlockingMessageWriter extends ClientMessageWriter {
	public ClientBlockingMessageWriter(JMSRemoteServerEntry entry, MessageTransport transport) {
		super(entry, transport);
	}

	@Override
	public IntermediateSendMessage getWritableMessage(MessageContainer packet) throws IOException {
		return packet.getWritableMessage(false);
	}
}
