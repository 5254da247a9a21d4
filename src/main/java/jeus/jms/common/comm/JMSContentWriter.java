/*
 * Serializes MessageContainer objects for the NIO writer by sending a small header buffer followed
 * by the container's writable message buffers. useCustomSerialization decides which objects take
 * this path. getBufferAsByte then wraps the message in an iterator whose next() builds the array
 * of buffers to write, with the header first.
 */
package jeus.jms.common.comm;

import java.io.IOException;

import jeus.io.buffer.Buffer;
import jeus.io.handler.PacketIterator;
import jeus.io.impl.nio.protocol.message.NIOContentWriter;
import jeus.jms.common.message.IntermediateSendMessage;
import jeus.jms.common.message.MessageContainer;

public class JMSContentWriter extends NIOContentWriter {
	@Override
	public boolean useCustomSerialization(Object toBeWritten) {
		if (toBeWritten instanceof MessageContainer)
			return true;

		return false;
	}

	@Override
	public PacketIterator getBufferAsByte(Object toBeWritten, byte[] magicBytes) throws IOException {
		// The cast holds because this is only reached for objects accepted by
		// useCustomSerialization.
		MessageContainer container = (MessageContainer) toBeWritten;
		return new IteratorImpl(container.getWritableMessage());
	}

	/**
	 * Iterates over the inherited jeusBuffers and hands all of them over in one next() call.
	 */
	private class IteratorImpl extends BasePacketIterator {
		public IteratorImpl(IntermediateSendMessage message) {
			super(message);
		}

		@Override
		public void beginIteration() {
			// do nothing
		}

		@Override
		public Object next() {
			try {
				// header: magic byte followed by the total payload length
				Buffer header = Buffer.allocateDirect(8);
				header.clear();
				header.put(BYTE_MAGIC_BYTE);

				int size = 0;
				// Slot 0 is the header, and slots 1..n are the message buffers in their original
				// order.
				Buffer[] clone = new Buffer[jeusBuffers.length + 1];
				clone[0] = header;
				Buffer source;
				for (int i = 0; i < jeusBuffers.length; i++) {
					source = jeusBuffers[i];
					// Direct buffers are passed as they are, and heap buffers are duplicated.
					if (source.isDirect())
						clone[i + 1] = source;
					else
						clone[i + 1] = source.duplicate();
					// The length counts only the remaining bytes, so buffers with 100 and 28
					// remaining give 128.
					size += clone[i + 1].remaining();
				}

				// The length can only be written after the loop has summed every buffer.
				header.putInt(size);
				// Flipping the header makes its written bytes readable from position 0.
				header.flip();

				return clone;
			} finally {
				// Clears the iterator's reference to the message buffers even if building the
				// array throws.
				jeusBuffers = null;
			}
		}
	}
}
