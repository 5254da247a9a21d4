package jeus.jms.extension.amqp.message;

import org.apache.qpid.proton.amqp.Binary;
import org.apache.qpid.proton.amqp.Symbol;

/**
 * Names shared by the inbound and outbound transformers.
 */
public final class AmqpMessageSupport {
    /** Length of the "JMS_AMQP_" prefix of the properties that carry AMQP fields. */
    public static final int JMS_AMQP_PREFIX_LENGTH = "JMS_AMQP_".length();

    public static final Binary EMPTY_BINARY = new Binary(new byte[0]);

    public static final String SERIALIZED_JAVA_OBJECT_CONTENT_TYPE = "application/x-java-serialized-object";

    /** Message annotations a JMS client sets: the message type and the kinds of destination. */
    public static final Symbol JMS_MSG_TYPE = Symbol.valueOf("x-opt-jms-msg-type");
    public static final Symbol JMS_DEST_TYPE = Symbol.valueOf("x-opt-jms-dest");
    public static final Symbol JMS_REPLY_TO_TYPE = Symbol.valueOf("x-opt-jms-reply-to");
    public static final Symbol DELIVERY_TIME = Symbol.valueOf("x-opt-delivery-time");
    public static final Symbol DELIVERY_DELAY = Symbol.valueOf("x-opt-delivery-delay");

    /** The JMS_MSG_TYPE of a text message. */
    public static final byte JMS_TEXT_MESSAGE = 5;

    /** The JMS_DEST_TYPE or JMS_REPLY_TO_TYPE of a topic. */
    public static final byte JMS_TOPIC = 1;

    private AmqpMessageSupport() {
    }
}
