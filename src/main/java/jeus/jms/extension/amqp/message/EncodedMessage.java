/*
 * Holds one encoded AMQP message as a slice of a byte array together with its message format.
 * Readers use the bytes from arrayOffset for length bytes.
 */
package jeus.jms.extension.amqp.message;

/**
 * The bytes of one AMQP message and its message format.
 */
public final class EncodedMessage {
    private final long messageFormat;
    private final byte[] array;
    private final int arrayOffset;
    private final int length;

    public EncodedMessage(long messageFormat, byte[] array, int arrayOffset, int length) {
        this.messageFormat = messageFormat;
        // The array reference is stored as given, so later changes to that array show through
        // here.
        this.array = array;
        this.arrayOffset = arrayOffset;
        this.length = length;
    }

    public long getMessageFormat() {
        return messageFormat;
    }

    public byte[] getArray() {
        return array;
    }

    public int getArrayOffset() {
        return arrayOffset;
    }

    public int getLength() {
        return length;
    }
}
