// Stand-in for the host application server's byte buffer: a ByteBuffer-like buffer with the
// members the JMS code uses. Always backed by a heap array; allocateDirect only marks it direct.
package jeus.io.buffer;

import java.nio.ByteBuffer;

public final class Buffer {
	private final ByteBuffer bb;
	private final boolean direct;

	private Buffer(ByteBuffer bb, boolean direct) {
		this.bb = bb;
		this.direct = direct;
	}

	public static Buffer allocate(int capacity) {
		return new Buffer(ByteBuffer.allocate(capacity), false);
	}

	public static Buffer allocateDirect(int capacity) {
		return new Buffer(ByteBuffer.allocate(capacity), true);
	}

	public static Buffer wrap(byte[] data) {
		return new Buffer(ByteBuffer.wrap(data), false);
	}

	/** Wraps the remaining bytes of the given buffer, copying them if it has no array. */
	public static Buffer wrap(ByteBuffer data) {
		if (data.hasArray())
			return new Buffer(data.slice(), false);
		ByteBuffer copy = ByteBuffer.allocate(data.remaining());
		copy.put(data.duplicate()).flip();
		return new Buffer(copy, false);
	}

	public byte[] array() {
		return bb.array();
	}

	public int arrayOffset() {
		return bb.arrayOffset();
	}

	public boolean isDirect() {
		return direct;
	}

	public int capacity() {
		return bb.capacity();
	}

	public int position() {
		return bb.position();
	}

	public Buffer position(int newPosition) {
		bb.position(newPosition);
		return this;
	}

	public int limit() {
		return bb.limit();
	}

	public Buffer limit(int newLimit) {
		bb.limit(newLimit);
		return this;
	}

	public int remaining() {
		return bb.remaining();
	}

	public Buffer mark() {
		bb.mark();
		return this;
	}

	public Buffer reset() {
		bb.reset();
		return this;
	}

	public Buffer clear() {
		bb.clear();
		return this;
	}

	public Buffer flip() {
		bb.flip();
		return this;
	}

	public Buffer rewind() {
		bb.rewind();
		return this;
	}

	public Buffer duplicate() {
		return new Buffer(bb.duplicate(), direct);
	}

	public Buffer slice() {
		return new Buffer(bb.slice(), direct);
	}

	public byte get() {
		return bb.get();
	}

	public Buffer get(byte[] dst) {
		bb.get(dst);
		return this;
	}

	public int getInt() {
		return bb.getInt();
	}

	public long getLong() {
		return bb.getLong();
	}

	public Buffer put(byte value) {
		bb.put(value);
		return this;
	}

	/** Copies length bytes of src's backing array, from the array index offset on. */
	public Buffer put(Buffer src, int offset, int length) {
		bb.put(src.array(), offset, length);
		return this;
	}

	public Buffer putInt(int value) {
		bb.putInt(value);
		return this;
	}

	public Buffer putInt(int index, int value) {
		bb.putInt(index, value);
		return this;
	}

	public Buffer putLong(long value) {
		bb.putLong(value);
		return this;
	}

	/** Puts the remaining bytes of src, moving its position. */
	public Buffer put(Buffer src) {
		bb.put(src.bb);
		return this;
	}

	public Buffer put(byte[] src, int offset, int length) {
		bb.put(src, offset, length);
		return this;
	}

	/** The remaining bytes as java.nio buffers (views, not copies). */
	public ByteBufferArray toByteBufferArray() {
		return new ByteBufferArray(new ByteBuffer[] { bb.slice() });
	}

	/** Memory is left to the garbage collector. */
	public void free() {
	}

	/** Whether a transport frees the buffer once written: no buffer is ever freed here (see free()). */
	public void setFreeOnWriteDone(boolean freeOnWriteDone) {
	}

	/** A hex dump of the remaining bytes. */
	public String dump() {
		StringBuilder b = new StringBuilder();
		for (int i = bb.position(); i < bb.limit(); i++) {
			if ((i - bb.position()) % 16 == 0)
				b.append(i == bb.position() ? "" : "\n").append(String.format("%08x:", i - bb.position()));
			b.append(String.format(" %02x", bb.get(i) & 0xff));
		}
		return b.toString();
	}

	@Override
	public String toString() {
		return "Buffer[pos=" + bb.position() + " lim=" + bb.limit() + " cap=" + bb.capacity() + "]";
	}
}
