// Stand-in for the host application server's input stream over a java.nio.ByteBuffer: reads from
// the buffer's position and moves it.
package jeus.io.impl.nio.util;

import java.io.InputStream;
import java.nio.ByteBuffer;

public class ByteBufferInputStream extends InputStream {
	private final ByteBuffer buffer;

	public ByteBufferInputStream(ByteBuffer buffer) {
		this.buffer = buffer;
	}

	@Override
	public int read() {
		return buffer.hasRemaining() ? buffer.get() & 0xff : -1;
	}

	@Override
	public int read(byte[] data, int offset, int length) {
		if (length == 0)
			return 0;
		int n = Math.min(length, buffer.remaining());
		if (n == 0)
			return -1;
		buffer.get(data, offset, n);
		return n;
	}

	@Override
	public int available() {
		return buffer.remaining();
	}
}
