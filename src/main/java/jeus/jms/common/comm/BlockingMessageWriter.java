package jeus.jms.common.comm;

import java.io.IOException;

import jeus.jms.common.JMSRemoteEntry;
import jeus.jms.common.message.IntermediateSendMessage;
import jeus.jms.common.message.MessageContainer;
import jeus.transport.MessageTransport;

/**
 * Writer for a blocking socket: each message is serialized into heap buffers before it is
 * written.
 */
public class BlockingMessageWriter<E extends JMSRemoteEntry> extends MessageWriter<E> {

	public BlockingMessageWriter(E entry, MessageTransport transport) {
		super(entry, transport);
	}

	@Override
	public IntermediateSendMessage getWritableMessage(MessageContainer packet) throws IOException {
		return packet.getWritableMessage(false);
	}
}
