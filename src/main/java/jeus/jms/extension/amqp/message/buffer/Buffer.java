package jeus.jms.extension.amqp.message.buffer;

/**
 * The part of an encoded message still to be sent.
 */
public final class Buffer {
    public final byte[] data;
    public int offset;
    public int length;

    public Buffer(byte[] data, int offset, int length) {
        this.data = data;
        this.offset = offset;
        this.length = length;
    }

    /**
     * Drops the first count bytes, which have been sent.
     */
    public void moveHead(int count) {
        offset += count;
        length -= count;
    }
}
