/*
 * Collects encoder output in a byte array that grows as needed, so writes never run out of room.
 * Multi-byte values are written big-endian by splitting them into bytes. Callers read getArray up
 * to getArrayLength.
 */
package jeus.jms.extension.amqp.message;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.apache.qpid.proton.codec.ReadableBuffer;
import org.apache.qpid.proton.codec.WritableBuffer;

/**
 * A WritableBuffer over a byte array that grows as the encoder writes.
 */
public final class AmqpWritableBuffer implements WritableBuffer {
    /**
     * Starting capacity, doubled when it is exceeded.
     */
    private byte[] array = new byte[1024];
    private int position;

    /**
     * The backing array is usually longer than the written data, so only the first getArrayLength
     * bytes are valid.
     */
    public byte[] getArray() {
        return array;
    }

    /**
     * @return the number of bytes written
     */
    public int getArrayLength() {
        return position;
    }

    @Override
    public void ensureRemaining(int size) {
        if (position + size > array.length) {
            // Capacity at least doubles: with a length of 1024, a position of 1000 and 100 more
            // bytes, the new length is max(2048, 1100) = 2048.
            array = Arrays.copyOf(array, Math.max(array.length * 2, position + size));
        }
    }

    @Override
    public void put(byte b) {
        ensureRemaining(1);
        array[position++] = b;
    }

    @Override
    public void put(byte[] src, int offset, int length) {
        ensureRemaining(length);
        System.arraycopy(src, offset, array, position, length);
        position += length;
    }

    @Override
    public void put(ByteBuffer payload) {
        int length = payload.remaining();
        ensureRemaining(length);
        // This reads the remaining bytes and advances the payload's position past them.
        payload.get(array, position, length);
        position += length;
    }

    @Override
    public void put(ReadableBuffer payload) {
        ensureRemaining(payload.remaining());
        // Room is reserved first, because payload.get writes back into this buffer.
        payload.get(this);
    }

    @Override
    public void putShort(short value) {
        // The high byte goes first, so 0x1234 is written as 0x12, 0x34.
        put((byte) (value >> 8));
        put((byte) value);
    }

    @Override
    public void putInt(int value) {
        putShort((short) (value >> 16));
        putShort((short) value);
    }

    @Override
    public void putLong(long value) {
        putInt((int) (value >> 32));
        putInt((int) value);
    }

    @Override
    public void putFloat(float value) {
        putInt(Float.floatToRawIntBits(value));
    }

    @Override
    public void putDouble(double value) {
        putLong(Double.doubleToRawLongBits(value));
    }

    @Override
    public boolean hasRemaining() {
        // Always true because the array grows on demand.
        return true;
    }

    @Override
    public int remaining() {
        return Integer.MAX_VALUE - position;
    }

    @Override
    public int position() {
        return position;
    }

    @Override
    public void position(int position) {
        // Moving backwards passes a negative size, so nothing grows. Moving forwards grows the
        // array and leaves the skipped bytes unwritten.
        ensureRemaining(position - this.position);
        this.position = position;
    }

    @Override
    public int limit() {
        return Integer.MAX_VALUE;
    }
}
