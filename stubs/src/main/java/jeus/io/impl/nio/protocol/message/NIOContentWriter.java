// Stand-in for the host application server's writer of outgoing packets. An object with custom
// serialization goes out as its packet iterator's parts; any other object goes out Java-serialized
// after OBJECT_MAGIC_BYTE and its length.
package jeus.io.impl.nio.protocol.message;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import jeus.io.buffer.Buffer;
import jeus.io.handler.PacketIterator;
import jeus.util.Serializer;

public abstract class NIOContentWriter {
	/** First byte of a packet written by a custom packet iterator. */
	public static final byte BYTE_MAGIC_BYTE = 0x4A;
	/** First byte of a Java-serialized object. */
	public static final byte OBJECT_MAGIC_BYTE = 0x4F;

	public abstract boolean useCustomSerialization(Object toBeWritten);

	public abstract PacketIterator getBufferAsByte(Object toBeWritten, byte[] magicBytes) throws IOException;

	public void write(Object toBeWritten, OutputStream out) throws IOException {
		if (useCustomSerialization(toBeWritten)) {
			PacketIterator i = getBufferAsByte(toBeWritten, new byte[] { BYTE_MAGIC_BYTE });
			i.beginIteration();
			while (i.hasNext())
				writePart(i.next(), out);
		} else {
			byte[] data = Serializer.serializeStatic(toBeWritten);
			DataOutputStream d = new DataOutputStream(out);
			d.writeByte(OBJECT_MAGIC_BYTE);
			d.writeInt(data.length);
			d.write(data);
		}
	}

	private static void writePart(Object part, OutputStream out) throws IOException {
		if (part instanceof Buffer) {
			Buffer b = (Buffer) part;
			out.write(b.array(), b.arrayOffset() + b.position(), b.remaining());
		} else if (part instanceof Buffer[]) {
			for (Buffer b : (Buffer[]) part) {
				if (b != null)
					writePart(b, out);
			}
		} else if (part instanceof byte[]) {
			out.write((byte[]) part);
		}
	}
}
