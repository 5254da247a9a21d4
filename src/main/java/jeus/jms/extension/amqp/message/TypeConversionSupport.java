package jeus.jms.extension.amqp.message;

/**
 * Converts property values between the JMS types.
 */
public final class TypeConversionSupport {
    private TypeConversionSupport() {
    }

    /**
     * @return the value as the given type, or null when it cannot be converted
     */
    public static Object convert(Object value, Class<?> type) {
        if (value == null || type.isInstance(value)) {
            return value;
        }
        if (type == String.class) {
            return value.toString();
        }
        try {
            if (type == Long.class) {
                return value instanceof Number ? Long.valueOf(((Number) value).longValue()) : Long.valueOf(value.toString());
            }
            if (type == Integer.class) {
                return value instanceof Number ? Integer.valueOf(((Number) value).intValue()) : Integer.valueOf(value.toString());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        if (type == Boolean.class && value instanceof String) {
            return Boolean.valueOf((String) value);
        }
        return null;
    }
}
