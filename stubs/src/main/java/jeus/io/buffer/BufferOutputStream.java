// Stand-in for the host application server's output stream into a Buffer. The buffer grows as
// needed, so take getBuffer() again after writing.
package jeus.io.buffer;

import java.io.OutputStream;

public class BufferOutputStream extends OutputStream {
	private Buffer buffer;

	public BufferOutputStream(int initialSize) {
		this(initialSize, false);
	}

	public BufferOutputStream(int initialSize, boolean direct) {
		int size = Math.max(16, initialSize);
		this.buffer = direct ? Buffer.allocateDirect(size) : Buffer.allocate(size);
	}

	/** Writes into the given buffer from its position on. */
	public BufferOutputStream(Buffer buffer) {
		this.buffer = buffer;
	}

	public Buffer getBuffer() {
		return buffer;
	}

	private void ensure(int more) {
		if (buffer.limit() - buffer.position() >= more)
			return;
		int size = Math.max(buffer.capacity() * 2, buffer.position() + more);
		Buffer bigger = buffer.isDirect() ? Buffer.allocateDirect(size) : Buffer.allocate(size);
		buffer.flip();
		bigger.put(buffer);
		buffer = bigger;
	}

	@Override
	public void write(int b) {
		ensure(1);
		buffer.put((byte) b);
	}

	@Override
	public void write(byte[] data, int offset, int length) {
		ensure(length);
		buffer.put(data, offset, length);
	}

	/** Copies the remaining bytes of src, moving its position. */
	public void write(Buffer src) {
		ensure(src.remaining());
		buffer.put(src);
	}
}
