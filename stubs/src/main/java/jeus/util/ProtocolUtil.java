// Stand-in for the host application server's wire helpers: strings, byte arrays and serialized
// objects written with a length prefix (-1 for null).
package jeus.util;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public final class ProtocolUtil {
	private ProtocolUtil() {
	}

	public static void writeString(String value, DataOutput out) throws IOException {
		writeBytes(value == null ? null : value.getBytes(StandardCharsets.UTF_8), out);
	}

	public static String readString(DataInput in) throws IOException {
		byte[] data = readBytes(in);
		return data == null ? null : new String(data, StandardCharsets.UTF_8);
	}

	/** For texts of any length; the same encoding as writeString. */
	public static void writeStringLong(String value, DataOutput out) throws IOException {
		writeString(value, out);
	}

	public static String readStringLong(DataInput in) throws IOException {
		return readString(in);
	}

	public static void writeBytes(byte[] value, DataOutput out) throws IOException {
		if (value == null)
			out.writeInt(-1);
		else
			writeBytes(value, 0, value.length, out);
	}

	public static void writeBytes(byte[] value, int offset, int length, DataOutput out) throws IOException {
		out.writeInt(length);
		out.write(value, offset, length);
	}

	public static byte[] readBytes(DataInput in) throws IOException {
		int length = in.readInt();
		if (length < 0)
			return null;
		byte[] data = new byte[length];
		in.readFully(data);
		return data;
	}

	public static void writeObject(Object value, DataOutput out) throws IOException {
		writeBytes(value == null ? null : Serializer.serializeStatic(value), out);
	}

	public static Object readObject(DataInput in) throws IOException {
		byte[] data = readBytes(in);
		return data == null ? null : new Serializer().deserialize(data);
	}
}
