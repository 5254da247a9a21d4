// Stand-in for the host application server's input stream over a Buffer: reads from the buffer's
// position and moves it.
package jeus.io.buffer;

import java.io.InputStream;

public class BufferInputStream extends InputStream {
	private final Buffer buffer;

	public BufferInputStream(Buffer buffer) {
		this.buffer = buffer;
	}

	@Override
	public int read() {
		return buffer.remaining() > 0 ? buffer.get() & 0xff : -1;
	}

	@Override
	public int read(byte[] data, int offset, int length) {
		if (length == 0)
			return 0;
		int n = Math.min(length, buffer.remaining());
		if (n == 0)
			return -1;
		System.arraycopy(buffer.array(), buffer.arrayOffset() + buffer.position(), data, offset, n);
		buffer.position(buffer.position() + n);
		return n;
	}

	@Override
	public int available() {
		return buffer.remaining();
	}
}
