/*
 * Turns a server-side JMS message into an encoded AMQP message. transform first builds the body
 * section through convertBody. It then maps JMS header fields to the AMQP header and properties
 * sections, and sorts the message's own properties by key into header fields, annotations, footer
 * entries or application properties. Each section object is created only when some value needs it.
 * The sections are then written in order through one shared static encoder into a fresh buffer,
 * whose bytes and the chosen message format make up the returned EncodedMessage.
 */
package jeus.jms.extension.amqp.message;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageEOFException;
import javax.jms.TextMessage;

import jeus.jms.common.destination.JeusDestination;
import jeus.jms.common.message.ClientMessage;
import jeus.jms.common.message.StreamMessageImpl;
import jeus.jms.common.util.JMSExceptionFactory;
import jeus.jms.extension.amqp.AmqpProtocolException;
import jeus.jms.server.message.ServerMessage;
import jeus.util.Serializer;

import org.apache.qpid.proton.amqp.Binary;
import org.apache.qpid.proton.amqp.Symbol;
import org.apache.qpid.proton.amqp.UnsignedByte;
import org.apache.qpid.proton.amqp.UnsignedInteger;
import org.apache.qpid.proton.amqp.messaging.AmqpSequence;
import org.apache.qpid.proton.amqp.messaging.AmqpValue;
import org.apache.qpid.proton.amqp.messaging.ApplicationProperties;
import org.apache.qpid.proton.amqp.messaging.Data;
import org.apache.qpid.proton.amqp.messaging.DeliveryAnnotations;
import org.apache.qpid.proton.amqp.messaging.Footer;
import org.apache.qpid.proton.amqp.messaging.Header;
import org.apache.qpid.proton.amqp.messaging.MessageAnnotations;
import org.apache.qpid.proton.amqp.messaging.Properties;
import org.apache.qpid.proton.amqp.messaging.Section;
import org.apache.qpid.proton.codec.AMQPDefinedTypes;
import org.apache.qpid.proton.codec.DecoderImpl;
import org.apache.qpid.proton.codec.EncoderImpl;

public final class OutboundTransformer {
    /**
     * The encoder is built on this decoder and both are shared by all calls; the static block
     * below registers the AMQP types on them when the class loads.
     */
    private static final DecoderImpl decoder = new DecoderImpl();
    private static final EncoderImpl encoder = new EncoderImpl(decoder);

    static {
        // Registration has to finish before the first transform.
        AMQPDefinedTypes.registerAllTypes(decoder, encoder);
    }

    /**
     * Returns null for a null message. The message format stays 0 unless a JMS_AMQP_MESSAGE_FORMAT
     * property sets it.
     */
    public static EncodedMessage transform(ServerMessage message) throws Exception {
        if (message == null) {
            return null;
        }

        long messageFormat = 0;
        Header header = null;
        Properties properties = null;
        Map<Symbol, Object> daMap = null;
        Map<Symbol, Object> maMap = null;
        Map<String, Object> apMap = null;
        Map<Object, Object> footerMap = null;
        // The body is converted first because, for a serialized-object body, convertBody may add a
        // JMS_AMQP_ContentType property, which the property loop below then maps to the content
        // type.
        Section body = convertBody(message);


        //
        // HEADER
        //
        if (message.isPersistent()) {
            // Sections are created lazily, so a message with no matching values writes no header
            // or properties section at all.
            if (header == null) {
                header = new Header();
            }
            header.setDurable(true);
        }

        int priority = message.getJMSPriority();
        // Only a non-default priority is written; at the JMS default of 4 the header gets no
        // priority field.
        if(priority != Message.DEFAULT_PRIORITY) {
            if (header == null) {
                header = new Header();
            }
            header.setPriority(UnsignedByte.valueOf((byte) priority));
        }

        //
        // PROPERTIES
        //

        String type = message.getJMSType();
        if (type != null) {
            if (properties == null) {
                properties = new Properties();
            }
            properties.setSubject(type);
        }

        String messageId = message.getJMSMessageID();
        if (messageId != null) {
            if (properties == null) {
                properties = new Properties();
            }
            properties.setMessageId(messageId);
        }

        // The destination is cast to JeusDestination and only its local name goes into the to
        // field; replyTo below is handled the same way.
        JeusDestination to = (JeusDestination)message.getDestination();
        if (to != null) {
            if (properties == null) {
                properties = new Properties();
            }
            properties.setTo(to.getLocalName());
        }

        JeusDestination replyTo = (JeusDestination)message.getJMSReplyTo();
        if (replyTo != null) {
            if (properties == null) {
                properties = new Properties();
            }
            properties.setReplyTo(replyTo.getLocalName());
        }

        String correlationId = message.getJMSCorrelationID();
        if (correlationId != null) {
            if (properties == null) {
                properties = new Properties();
            }
            // The correlation id is first turned into an AMQP id object; if the helper rejects it
            // with AmqpProtocolException, the plain string is sent instead.
            try {
                properties.setCorrelationId(AmqpMessageIdHelper.INSTANCE.toIdObject(correlationId));
            } catch (AmqpProtocolException e) {
                properties.setCorrelationId(correlationId);
            }
        }

        long expiration = message.getJMSExpiration();
        if (expiration != 0) {
            // The header ttl is the time left until expiry: an expiration 5000 ms after now gives
            // ttl 5000, while one already past gives a negative value that is raised to 1. An
            // expiration of 0 means none and skips both fields.
            long ttl = expiration - System.currentTimeMillis();

            if (ttl < 0) {
                ttl = 1;
            }

            if (header == null) {
                header = new Header();
            }
            header.setTtl(new UnsignedInteger((int) ttl));

            if (properties == null) {
                properties = new Properties();
            }
            properties.setAbsoluteExpiryTime(new Date(expiration));
        }

        long timeStamp = message.getJMSTimestamp();
        if (timeStamp != 0) {
            if (properties == null) {
                properties = new Properties();
            }
            properties.setCreationTime(new Date(timeStamp));
        }
        Map<String, Object> entries = message.getProperties();

        // Keys starting with JMS_AMQP_ are matched on the part after that prefix, at offset
        // JMS_AMQP_PREFIX_LENGTH, and each matching branch ends with continue. Any other key,
        // including a JMS_AMQP_ key that matches no branch, falls through to the application
        // properties.
        for (Map.Entry<String, Object> entry : entries.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();

            if (key.startsWith("JMS_AMQP_")) {
                // NATIVE and ORIGINAL_ENCODING keys are dropped here; the original encoding is
                // read separately in convertBody.
                if (key.startsWith("NATIVE", AmqpMessageSupport.JMS_AMQP_PREFIX_LENGTH)) {
                    continue;
                } else if (key.startsWith("ORIGINAL_ENCODING", AmqpMessageSupport.JMS_AMQP_PREFIX_LENGTH)) {
                    continue;
                } else if (key.startsWith("MESSAGE_FORMAT", AmqpMessageSupport.JMS_AMQP_PREFIX_LENGTH)) {
                    // For example a JMS_AMQP_MESSAGE_FORMAT property with value 3 makes the
                    // encoded message carry format 3.
                    messageFormat = (Long) TypeConversionSupport.convert(entry.getValue(), Long.class);
                    continue;
                } else if (key.startsWith("HEADER", AmqpMessageSupport.JMS_AMQP_PREFIX_LENGTH)) {
                    // HEADER and PROPERTIES keys only make sure the section exists, so it is
                    // written even when empty; their values are not used.
                    if (header == null) {
                        header = new Header();
                    }
                    continue;
                } else if (key.startsWith("PROPERTIES", AmqpMessageSupport.JMS_AMQP_PREFIX_LENGTH)) {
                    if (properties == null) {
                        properties = new Properties();
                    }
                    continue;
                } else if (key.startsWith("MA_", AmqpMessageSupport.JMS_AMQP_PREFIX_LENGTH)) {
                    if (maMap == null) {
                        maMap = new HashMap<Symbol, Object>();
                    }
                    // The annotation name is the rest of the key: JMS_AMQP_MA_x-opt-foo becomes
                    // the symbol x-opt-foo. DA_ keys below map to delivery annotations the same
                    // way.
                    String name = key.substring("JMS_AMQP_MA_".length());
                    maMap.put(Symbol.valueOf(name), value);
                    continue;
                } else if (key.startsWith("FirstAcquirer", AmqpMessageSupport.JMS_AMQP_PREFIX_LENGTH)) {
                    if (header == null) {
                        header = new Header();
                    }
                    header.setFirstAcquirer(((Boolean) TypeConversionSupport.convert(value, Boolean.class)).booleanValue());
                    continue;
                } else if (key.startsWith("ContentType", AmqpMessageSupport.JMS_AMQP_PREFIX_LENGTH)) {
                    if (properties == null) {
                        properties = new Properties();
                    }
                    properties.setContentType(Symbol.getSymbol((String) TypeConversionSupport.convert(value, String.class)));
                    continue;
                } else if (key.startsWith("ContentEncoding", AmqpMessageSupport.JMS_AMQP_PREFIX_LENGTH)) {
                    if (properties == null) {
                        properties = new Properties();
                    }
                    properties.setContentEncoding(Symbol.getSymbol((String) TypeConversionSupport.convert(value, String.class)));
                    continue;
                } else if (key.startsWith("ReplyToGroupID", AmqpMessageSupport.JMS_AMQP_PREFIX_LENGTH)) {
                    if (properties == null) {
                        properties = new Properties();
                    }
                    properties.setReplyToGroupId((String) TypeConversionSupport.convert(value, String.class));
                    continue;
                } else if (key.startsWith("DA_", AmqpMessageSupport.JMS_AMQP_PREFIX_LENGTH)) {
                    if (daMap == null) {
                        daMap = new HashMap<Symbol, Object>();
                    }
                    String name = key.substring("JMS_AMQP_DA_".length());
                    daMap.put(Symbol.valueOf(name), value);
                    continue;
                } else if (key.startsWith("FT_", AmqpMessageSupport.JMS_AMQP_PREFIX_LENGTH)) {
                    if (footerMap == null) {
                        footerMap = new HashMap<Object, Object>();
                    }
                    String name = key.substring("JMS_AMQP_FT_".length());
                    // Footer entries keep the name as a plain String key, unlike the annotation
                    // maps, which key by Symbol.
                    footerMap.put(name, value);
                    continue;
                }
            }

            // Map the rest as Application Properties
            if (apMap == null) {
                apMap = new HashMap<String, Object>();
            }
            // Application property keys keep their full name, prefix included, and their values
            // are passed on without conversion.
            apMap.put(key, value);
        }

        /* Get Encoded */
        AmqpWritableBuffer buffer = new AmqpWritableBuffer();
        // Each call writes into its own new buffer, and the sections follow the order the AMQP 1.0
        // message format defines: header, delivery annotations, message annotations, properties,
        // application properties, body, footer.
        encoder.setByteBuffer(buffer);

        if (header != null) {
            encoder.writeObject(header);
        }

        if (daMap != null) {
            encoder.writeObject(new DeliveryAnnotations(daMap));
        }

        if (maMap != null) {
            encoder.writeObject(new MessageAnnotations(maMap));
        }

        if (properties != null) {
            encoder.writeObject(properties);
        }

        if (apMap != null) {
            encoder.writeObject(new ApplicationProperties(apMap));
        }

        if (body != null) {
            encoder.writeObject(body);
        }

        if (footerMap != null) {
            encoder.writeObject(new Footer(footerMap));
        }
        return new EncodedMessage(messageFormat, buffer.getArray(), 0, buffer.getArrayLength());
    }

    /**
     * Picks the body section from the message type and the JMS_AMQP_ORIGINAL_ENCODING property,
     * which falls back to 0 when it cannot be read. The body is read from a client-side copy of
     * the message. A message type that matches none of the branches returns null, so transform
     * writes no body.
     */
    private static Section convertBody(ServerMessage message) throws JMSException {
         Section section = null;

        short orignalEncoding = 0;
        try {
            orignalEncoding = message.getShortProperty("JMS_AMQP_ORIGINAL_ENCODING");
        } catch (Exception e) {
            // Missing or unreadable property keeps the default encoding.
        }

        byte messageType = message.getMessageType();
        ClientMessage clientMessage = null;
        try {
            clientMessage = message.getClientMessageCopy(true);
        } catch (Exception e) {
            // Message read error is ignored.
        }

        // For type 66 the body is read as a byte array, and an empty one is replaced by
        // EMPTY_BINARY. Encoding 1 leaves the section null, 6 wraps the bytes in an AmqpValue, and
        // every other value wraps them in a Data section.
        if (messageType == 66) {
            Binary payload = new Binary(clientMessage.getBody(byte[].class));
            if (payload.getLength() == 0) {
                payload = AmqpMessageSupport.EMPTY_BINARY;
            }

            switch (orignalEncoding) {
                case 1:
                    break;
                case 6:
                    // Body was an AMQP binary value, keep it as one.
                    section = new AmqpValue(payload);
                    break;
                default:
                    section = new Data(payload);
                    break;
            }
        } else if (messageType == 84) {
            // For type 84, encoding 1 again leaves no body; any value other than 1 or 2 sends the
            // text as an AmqpValue string.
            switch (orignalEncoding) {
                case 1:
                    break;
                case 2:
                    // Encoding 2 sends the text as a Data section built from the string's UTF-8 bytes.
                    Binary binary = new Binary(clientMessage.getBody(String.class).getBytes(StandardCharsets.UTF_8));
                    section = new Data(binary);
                    break;
                default:
                    section = new AmqpValue(((TextMessage) clientMessage).getText());
                    break;
            }
        } else if (messageType == 77) {
            // Type 77 sends its map body as one AmqpValue.
            section = new AmqpValue(clientMessage.getBody(Map.class));
        } else if (messageType == 83) {
            final ArrayList<Object> list = new ArrayList<Object>();
            StreamMessageImpl stream = (StreamMessageImpl) clientMessage;
            try {
                // The loop ends when readObject throws MessageEOFException after the last element;
                // for example a stream of 1, "a", true becomes a list of three entries.
                while (true) {
                    list.add(stream.readObject());
                }
            } catch (MessageEOFException mef) {
                // End of stream reached.
            }

            // Encoding 3 sends the list as an AmqpSequence; any other value sends it as an
            // AmqpValue holding the list.
            switch (orignalEncoding){
                case 3:
                    section = new AmqpSequence(list);
                    break;
                default:
                    section = new AmqpValue(list);
                    break;
            }
        } else if (messageType == 79) {
            // Type 79 sends the Java object serialized with Serializer; an IOException from
            // serialization is rethrown as a JMSException.
            Object object = clientMessage.getBody(Object.class);
            Binary payload = null;
            try {
                payload = new Binary(Serializer.serializeStatic(object));
            } catch (IOException e) {
                throw JMSExceptionFactory.createJMSException(e);
            }
            // A null payload becomes EMPTY_BINARY, so this branch always yields a section.
            if(payload == null) {
                payload = AmqpMessageSupport.EMPTY_BINARY;
            }

            switch (orignalEncoding){
                case 6:
                    // Body was an AMQP binary value, keep it as one.
                    section = new AmqpValue(payload);
                    break;
                default:
                    section = new Data(payload);
                    break;
            }

            // A content type already set on the message is kept; otherwise the serialized-object
            // type is added, and transform later copies it into the properties section.
            if(! message.propertyExists("JMS_AMQP_ContentType")) {
                message.setStringProperty("JMS_AMQP_ContentType",
                        "application/x-java-serialized-object");
            }
        }
        return section;
    }
}
