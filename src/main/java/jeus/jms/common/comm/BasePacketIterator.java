package jeus.jms.common.comm;

import java.io.IOException;

import jeus.io.buffer.Buffer;
import jeus.io.handler.PacketIterator;
import jeus.jms.common.message.IntermediateSendMessage;

/**
 * Walks the packets of one outgoing message: one for most messages, several for a message sent
 * in parts such as a file message.
 */
public abstract class BasePacketIterator implements PacketIterator {
	protected final IntermediateSendMessage message;
	/** The buffers of the packet next() returns; null once it was taken. */
	protected Buffer[] jeusBuffers;
	private boolean started;

	protected BasePacketIterator(IntermediateSendMessage message) {
		this.message = message;
	}

	public boolean hasNext() {
		if (jeusBuffers == null && (!started || message.hasOneMore())) {
			started = true;
			try {
				jeusBuffers = message.getWritablePacket(true, false);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
		return jeusBuffers != null;
	}
}
