package jeus.jms.common.comm;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import jeus.io.buffer.Buffer;
import jeus.io.handler.StreamContentHandler;
import jeus.io.handler.StreamContentHandlerCreatorFactory;
import jeus.io.impl.nio.protocol.message.NIOContentWriter;
import jeus.util.Serializer;

/**
 * The packet framing of JMS connections, loaded by the transport by its class name. A packet is a
 * magic byte, the payload length (int) and the payload. MessageContainers are written by
 * JMSContentWriter and read back as a Buffer holding the payload, which the entries fabricate;
 * other objects are Java-serialized.
 */
public class JMSStreamContentHandlerCreatorFactory implements StreamContentHandlerCreatorFactory {
	private static final int HEADER_LENGTH = 5;

	@Override
	public StreamContentHandler createHandler() {
		return new Handler();
	}

	private static class Handler implements StreamContentHandler {
		private final JMSContentWriter writer = new JMSContentWriter();

		@Override
		public void write(Object message, OutputStream out) throws IOException {
			writer.write(message, out);
		}

		@Override
		public Object read(ByteBuffer in) throws IOException {
			if (in.remaining() < HEADER_LENGTH)
				return null;
			int start = in.position();
			byte magic = in.get(start);
			int length = in.getInt(start + 1);
			if (magic != NIOContentWriter.BYTE_MAGIC_BYTE && magic != NIOContentWriter.OBJECT_MAGIC_BYTE || length < 0)
				throw new IOException("Unknown packet (magic " + magic + ", length " + length + ").");
			if (in.remaining() < HEADER_LENGTH + length)
				return null;
			byte[] payload = new byte[length];
			in.position(start + HEADER_LENGTH);
			in.get(payload);
			if (magic == NIOContentWriter.BYTE_MAGIC_BYTE)
				return Buffer.wrap(payload);
			return new Serializer().deserialize(payload);
		}
	}
}
