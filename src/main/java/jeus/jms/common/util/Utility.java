package jeus.jms.common.util;

import java.nio.ByteBuffer;

import jeus.io.buffer.Buffer;
import jeus.jms.common.JeusJMSProperties;

/**
 * Hex dumps of message bytes for logs and message views, and small buffer helpers.
 */
public class Utility {
	private static final char[] HEX = "0123456789abcdef".toCharArray();

	public static String getDump(byte[] data) {
		return getDump(data, 0, data.length);
	}

	/**
	 * Dumps the first length bytes, or all when there are fewer.
	 */
	public static String getDump(byte[] data, int length) {
		return getDump(data, 0, Math.min(length, data.length));
	}

	public static String getDump(byte[] data, int offset, int length) {
		StringBuilder b = new StringBuilder(length * 3);
		for (int i = 0; i < length; i++) {
			if (i > 0)
				b.append(i % 16 == 0 ? '\n' : ' ');
			int v = data[offset + i] & 0xff;
			b.append(HEX[v >> 4]).append(HEX[v & 0x0f]);
		}
		return b.toString();
	}

	/**
	 * Dumps the remaining bytes of the buffer without moving it; unless all is set, only up to
	 * MAX_MESSAGE_VIEW_SIZE bytes.
	 */
	public static String getDump(Buffer buffer, boolean all) {
		Buffer view = buffer.duplicate();
		byte[] data = new byte[all ? view.remaining() : Math.min(view.remaining(), JeusJMSProperties.MAX_MESSAGE_VIEW_SIZE)];
		view.get(data);
		return getDump(data);
	}

	public static ByteBuffer[] append(ByteBuffer[] first, ByteBuffer[] second) {
		ByteBuffer[] joined = new ByteBuffer[first.length + second.length];
		System.arraycopy(first, 0, joined, 0, first.length);
		System.arraycopy(second, 0, joined, first.length, second.length);
		return joined;
	}
}
