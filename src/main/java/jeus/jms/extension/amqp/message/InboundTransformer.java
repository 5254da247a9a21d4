/*
 * Turns one encoded AMQP message into a JMS message. transform decodes the bytes and lets
 * convertBody pick the message type from the body section. It then copies the AMQP header and
 * property fields onto the JMS headers and gathers the remaining fields into one property map,
 * which is set on the message last. toJMSValue turns AMQP values into types a JMS property or map
 * can hold. destination builds a queue or a topic from an address and a type annotation.
 */
package jeus.jms.extension.amqp.message;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;

import jeus.jms.common.destination.DestinationIdentity;
import jeus.jms.common.message.BytesMessageImpl;
import jeus.jms.common.message.ClientMessage;
import jeus.jms.common.message.MapMessageImpl;
import jeus.jms.common.message.ObjectMessageImpl;
import jeus.jms.common.message.StreamMessageImpl;
import jeus.jms.common.message.TextMessageImpl;
import jeus.util.Serializer;

import org.apache.qpid.proton.amqp.Binary;
import org.apache.qpid.proton.amqp.Symbol;
import org.apache.qpid.proton.amqp.messaging.AmqpSequence;
import org.apache.qpid.proton.amqp.messaging.AmqpValue;
import org.apache.qpid.proton.amqp.messaging.Data;
import org.apache.qpid.proton.amqp.messaging.Section;
import org.apache.qpid.proton.message.Message;

/**
 * Converts an AMQP 1.0 message into a JMS message, the inverse of OutboundTransformer. The body
 * section chooses the message type, and JMS_AMQP_ORIGINAL_ENCODING remembers the section when the
 * type alone would not: 1 no body, 2 text sent as data, 3 a sequence, 6 a binary value. AMQP fields
 * without a JMS header go to JMS_AMQP_ properties; annotations and footer entries to
 * JMS_AMQP_MA_, JMS_AMQP_DA_ and JMS_AMQP_FT_ properties.
 */
public final class InboundTransformer {
    /**
     * No instances: every member is static.
     */
    private InboundTransformer() {
    }

    public static ClientMessage transform(EncodedMessage encoded) throws Exception {
        Message amqp = Message.Factory.create();
        // Only the slice from the array offset for the given length is decoded, so the encoded
        // buffer may hold other bytes around it.
        amqp.decode(encoded.getArray(), encoded.getArrayOffset(), encoded.getLength());

        // Null when the message has no message-annotations section; convertBody and destination
        // both treat null as "no type hint".
        Map<Symbol, Object> annotations = amqp.getMessageAnnotations() == null ? null
                : amqp.getMessageAnnotations().getValue();
        // Insertion order is kept, so any JMS_AMQP_ORIGINAL_ENCODING added by convertBody comes
        // first.
        Map<String, Object> properties = new LinkedHashMap<String, Object>();
        // The body is converted first because the kind of message object depends on it; every
        // header below is set on the object it returns.
        ClientMessage message = convertBody(amqp, annotations, properties);

        message.setJMSDeliveryMode(amqp.isDurable() ? DeliveryMode.PERSISTENT : DeliveryMode.NON_PERSISTENT);
        message.setJMSPriority(amqp.getPriority());
        message.setJMSType(amqp.getSubject());
        message.setJMSCorrelationID(AmqpMessageIdHelper.INSTANCE.toIdString(amqp.getCorrelationId()));
        if (amqp.getAddress() != null) {
            message.setJMSDestination(destination(amqp.getAddress(), annotations, AmqpMessageSupport.JMS_DEST_TYPE));
        }
        if (amqp.getReplyTo() != null) {
            message.setJMSReplyTo(destination(amqp.getReplyTo(), annotations, AmqpMessageSupport.JMS_REPLY_TO_TYPE));
        }
        // A creation time of 0 or less means it is unset, so the receive time is used; the
        // timestamp must be set here because the expiry branch below reads it.
        message.setJMSTimestamp(amqp.getCreationTime() > 0 ? amqp.getCreationTime() : System.currentTimeMillis());
        // setJMSExpiration takes a time to live, counted from the timestamp.
        if (amqp.getTtl() > 0) {
            // A positive TTL wins over an absolute expiry time when both are present.
            message.setJMSExpiration(amqp.getTtl());
        } else if (amqp.getExpiryTime() > 0) {
            // Absolute expiry becomes a span from the timestamp: expiry 10500 with timestamp 10000
            // gives 500; an expiry at or before the timestamp gives 1, not zero or a negative
            // value.
            message.setJMSExpiration(Math.max(1L, amqp.getExpiryTime() - message.getJMSTimestamp()));
        }

        if (annotations != null) {
            Object time = annotations.get(AmqpMessageSupport.DELIVERY_TIME);
            Object delay = annotations.get(AmqpMessageSupport.DELIVERY_DELAY);
            // An explicit delivery time, as a Date or a number of milliseconds, wins over a delay.
            if (time instanceof Date || time instanceof Number) {
                message.setScheduledTime(time instanceof Date ? ((Date) time).getTime() : ((Number) time).longValue());
            } else if (delay instanceof Number) {
                // A delay is counted from now: a delay of 5000 schedules delivery 5000 ms after
                // this call.
                message.setScheduledTime(System.currentTimeMillis() + ((Number) delay).longValue());
            }
        }

        if (amqp.getContentType() != null) {
            properties.put("JMS_AMQP_ContentType", amqp.getContentType());
        }
        if (amqp.getContentEncoding() != null) {
            properties.put("JMS_AMQP_ContentEncoding", amqp.getContentEncoding());
        }
        if (amqp.getReplyToGroupId() != null) {
            properties.put("JMS_AMQP_ReplyToGroupID", amqp.getReplyToGroupId());
        }
        // The first-acquirer flag is read only when a header section was sent.
        if (amqp.getHeader() != null && amqp.isFirstAcquirer()) {
            properties.put("JMS_AMQP_FirstAcquirer", Boolean.TRUE);
        }
        if (amqp.getGroupId() != null) {
            properties.put("JMSXGroupID", amqp.getGroupId());
            properties.put("JMSXGroupSeq", Integer.valueOf((int) amqp.getGroupSequence()));
        }
        if (amqp.getUserId() != null) {
            // The user id bytes are read as UTF-8 text.
            properties.put("JMSXUserID", new String(amqp.getUserId(), StandardCharsets.UTF_8));
        }
        // Format 0 is not recorded, so only non-default formats show up as a property.
        if (encoded.getMessageFormat() != 0) {
            properties.put("JMS_AMQP_MESSAGE_FORMAT", Long.valueOf(encoded.getMessageFormat()));
        }
        // Each map is copied with its prefix; byte-array values are dropped by copy.
        copy(annotations, "JMS_AMQP_MA_", properties);
        copy(amqp.getDeliveryAnnotations() == null ? null : amqp.getDeliveryAnnotations().getValue(), "JMS_AMQP_DA_", properties);
        copy(amqp.getFooter() == null ? null : amqp.getFooter().getValue(), "JMS_AMQP_FT_", properties);
        // Application properties keep their own names and are copied last, so one with the same
        // name as an earlier entry replaces it.
        copy(amqp.getApplicationProperties() == null ? null : amqp.getApplicationProperties().getValue(), "", properties);
        message.setProperties(properties);
        return message;
    }

    /**
     * Checks run in this order: a Data section, then a sequence, then an AmqpValue by the Java
     * type of its value, then no body. The text hint comes from the message-type annotation and
     * only matters for Data and empty bodies.
     */
    private static ClientMessage convertBody(Message amqp, Map<Symbol, Object> annotations, Map<String, Object> properties)
            throws Exception {
        Section body = amqp.getBody();
        // Non-null only for an AmqpValue section, so the value branches below never see Data or
        // sequence bodies.
        Object value = body instanceof AmqpValue ? ((AmqpValue) body).getValue() : null;
        Object type = annotations == null ? null : annotations.get(AmqpMessageSupport.JMS_MSG_TYPE);
        boolean text = type instanceof Number && ((Number) type).byteValue() == AmqpMessageSupport.JMS_TEXT_MESSAGE;
        short encoding = 0;
        ClientMessage message;

        if (body instanceof Data) {
            Binary binary = ((Data) body).getValue();
            // A Data section with no binary is read as an empty body.
            byte[] bytes = binary == null ? new byte[0] : (byte[]) toJMSValue(binary);
            String contentType = amqp.getContentType();
            // The serialized-Java-object content type is checked before any text hint, so it
            // always yields an object message.
            if (AmqpMessageSupport.SERIALIZED_JAVA_OBJECT_CONTENT_TYPE.equals(contentType)) {
                message = new ObjectMessageImpl((Serializable) new Serializer().deserialize(bytes));
            } else if (text || (contentType != null && contentType.startsWith("text/"))) {
                message = new TextMessageImpl(new String(bytes, StandardCharsets.UTF_8));
                encoding = 2;
            } else {
                BytesMessageImpl bytesMessage = new BytesMessageImpl();
                bytesMessage.writeBytes(bytes);
                message = bytesMessage;
            }
        } else if (body instanceof AmqpSequence) {
            message = toStream(((AmqpSequence) body).getValue());
            encoding = 3;
        } else if (value instanceof String) {
            message = new TextMessageImpl((String) value);
        } else if (value instanceof Binary) {
            Binary binary = (Binary) value;
            BytesMessageImpl bytesMessage = new BytesMessageImpl();
            bytesMessage.writeBytes(binary.getArray(), binary.getArrayOffset(), binary.getLength());
            message = bytesMessage;
            encoding = 6;
        } else if (value instanceof Map) {
            MapMessageImpl mapMessage = new MapMessageImpl();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                mapMessage.setObject(String.valueOf(entry.getKey()), toJMSValue(entry.getValue()));
            }
            message = mapMessage;
        } else if (value instanceof List) {
            message = toStream((List<?>) value);
        } else if (value != null) {
            message = new ObjectMessageImpl((Serializable) value);
        } else {
            // A missing body, or a null value, gives an empty text message if the annotation says
            // text, else an empty bytes message.
            message = text ? new TextMessageImpl() : new BytesMessageImpl();
            encoding = 1;
        }

        // Encoding 0 means the message type alone tells the section, so no property is added.
        if (encoding != 0) {
            properties.put("JMS_AMQP_ORIGINAL_ENCODING", Short.valueOf(encoding));
        }
        return message;
    }

    /**
     * Writes each list element, converted by toJMSValue, to the stream in list order.
     */
    private static ClientMessage toStream(List<?> values) throws JMSException {
        StreamMessageImpl stream = new StreamMessageImpl();
        for (Object element : values) {
            stream.writeObject(toJMSValue(element));
        }
        return stream;
    }

    /**
     * A Java type that a JMS property or map may hold: AMQP symbols, binaries and the like become
     * strings or byte arrays.
     */
    private static Object toJMSValue(Object value) {
        // Null and the boxed primitive and String types pass through unchanged.
        if (value == null || value instanceof String || value instanceof Boolean || value instanceof Byte
                || value instanceof Short || value instanceof Integer || value instanceof Long
                || value instanceof Float || value instanceof Double || value instanceof Character) {
            return value;
        } else if (value instanceof Binary) {
            Binary binary = (Binary) value;
            // Copies only the binary's own slice: an offset of 4 and a length of 3 give array
            // elements 4, 5 and 6.
            return Arrays.copyOfRange(binary.getArray(), binary.getArrayOffset(),
                    binary.getArrayOffset() + binary.getLength());
        } else if (value instanceof Date) {
            return Long.valueOf(((Date) value).getTime());
        }
        // Any other type, such as a Symbol, becomes its string form.
        return value.toString();
    }

    /**
     * A null map adds nothing; each key is appended to the prefix as a string.
     */
    private static void copy(Map<?, ?> values, String prefix, Map<String, Object> properties) {
        if (values != null) {
            for (Map.Entry<?, ?> entry : values.entrySet()) {
                Object value = toJMSValue(entry.getValue());
                // Byte arrays are not allowed as properties here, so binary entries are dropped
                // instead of being copied.
                if (!(value instanceof byte[])) {
                    properties.put(prefix + entry.getKey(), value);
                }
            }
        }
    }

    private static Destination destination(String address, Map<Symbol, Object> annotations, Symbol kind) {
        Object type = annotations == null ? null : annotations.get(kind);
        // Topic only when the annotation is a number equal to JMS_TOPIC; a missing annotation or
        // any other value gives the queue type byte.
        boolean topic = type instanceof Number && ((Number) type).byteValue() == AmqpMessageSupport.JMS_TOPIC;
        return new DestinationIdentity(topic ? (byte) 84 : (byte) 81, null, address).getDestination();
    }
}
