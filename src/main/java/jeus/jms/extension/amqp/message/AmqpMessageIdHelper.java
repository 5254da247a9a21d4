/*
 * Converts between JMS message ID strings and the typed ids of AMQP. toIdObject parses "ID:" plus
 * a type prefix into a UUID, UnsignedLong, Binary or String, and toIdString writes those types
 * back in the same form. The class keeps no state, and callers share the single INSTANCE.
 */
package jeus.jms.extension.amqp.message;

import java.util.UUID;

import jeus.jms.extension.amqp.AmqpProtocolException;

import org.apache.qpid.proton.amqp.Binary;
import org.apache.qpid.proton.amqp.UnsignedLong;

/**
 * Converts between JMS ID strings and the typed ids of AMQP. A typed id is written as "ID:"
 * followed by a type prefix and the value; any other string stands for itself.
 */
public final class AmqpMessageIdHelper {
    public static final AmqpMessageIdHelper INSTANCE = new AmqpMessageIdHelper();

    private static final String ID_PREFIX = "ID:";
    private static final String UUID_PREFIX = "AMQP_UUID:";
    private static final String ULONG_PREFIX = "AMQP_ULONG:";
    private static final String BINARY_PREFIX = "AMQP_BINARY:";
    private static final String STRING_PREFIX = "AMQP_STRING:";
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private AmqpMessageIdHelper() {
    }

    /**
     * @throws AmqpProtocolException when a typed id does not hold a value of its type
     */
    public Object toIdObject(String id) throws AmqpProtocolException {
        // Null, and any string without "ID:", is returned unchanged as a plain string id.
        if (id == null || !id.startsWith(ID_PREFIX)) {
            return id;
        }
        String value = id.substring(ID_PREFIX.length());
        try {
            if (value.startsWith(UUID_PREFIX)) {
                return UUID.fromString(value.substring(UUID_PREFIX.length()));
            } else if (value.startsWith(ULONG_PREFIX)) {
                return UnsignedLong.valueOf(value.substring(ULONG_PREFIX.length()));
            } else if (value.startsWith(STRING_PREFIX)) {
                return value.substring(STRING_PREFIX.length());
            } else if (value.startsWith(BINARY_PREFIX)) {
                String hex = value.substring(BINARY_PREFIX.length());
                // An odd count of hex digits cannot form whole bytes. NumberFormatException is an
                // IllegalArgumentException, so it lands in the catch below.
                if (hex.length() % 2 != 0) {
                    throw new NumberFormatException(hex);
                }
                byte[] bytes = new byte[hex.length() / 2];
                for (int i = 0; i < bytes.length; i++) {
                    // Each pair of digits becomes one byte: "0AFF" gives 0x0A and 255, which the
                    // cast turns into -1.
                    bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
                }
                return new Binary(bytes);
            }
        } catch (IllegalArgumentException e) {
            // Parse failures from UUID.fromString or from the hex digits are reported to the peer
            // as an invalid field.
            throw new AmqpProtocolException("amqp:invalid-field", e.getMessage());
        }
        // "ID:" followed by an unknown prefix is kept as the whole original string.
        return id;
    }

    /**
     * The JMS string of an AMQP id, the inverse of toIdObject.
     */
    public String toIdString(Object id) {
        if (id == null || id instanceof String) {
            // The cast lets null through as null.
            return (String) id;
        } else if (id instanceof UUID) {
            return ID_PREFIX + UUID_PREFIX + id;
        } else if (id instanceof UnsignedLong) {
            return ID_PREFIX + ULONG_PREFIX + id;
        } else if (id instanceof Binary) {
            Binary binary = (Binary) id;
            StringBuilder hex = new StringBuilder(ID_PREFIX + BINARY_PREFIX);
            for (int i = 0; i < binary.getLength(); i++) {
                byte b = binary.getArray()[binary.getArrayOffset() + i];
                // The mask removes sign extension: byte -1 shifted right gives -1, and masked
                // gives 0xF, so the output is "FF".
                hex.append(HEX[(b >> 4) & 0xF]).append(HEX[b & 0xF]);
            }
            return hex.toString();
        }
        // Other types are written without a prefix, so toIdObject reads them back as plain
        // strings.
        return id.toString();
    }
}
