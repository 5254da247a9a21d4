// Stand-in for the host application server's array of java.nio buffers that a Buffer hands out.
package jeus.io.buffer;

import java.nio.ByteBuffer;

public final class ByteBufferArray {
	private final ByteBuffer[] buffers;

	ByteBufferArray(ByteBuffer[] buffers) {
		this.buffers = buffers;
	}

	public ByteBuffer[] getBuffers() {
		return buffers;
	}
}
