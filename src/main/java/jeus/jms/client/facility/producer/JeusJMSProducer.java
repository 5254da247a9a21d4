/*
 * Implements the simplified JMSProducer on top of a classic Session and a MessageProducer created
 * without a destination, so every send names its own destination. Default properties and the
 * correlation ID, type and reply-to headers are held in this object and stamped onto each message
 * in sendInternal just before sending. Delivery settings such as mode, priority, time to live,
 * delay and the ID and timestamp flags are stored only in the inner MessageProducer and read back
 * from it. Checked JMSExceptions are rethrown as runtime exceptions through JMSExceptionFactory.
 * Setters return this so calls can be chained.
 */
package jeus.jms.client.facility.producer;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

import javax.jms.BytesMessage;
import javax.jms.CompletionListener;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.JMSProducer;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.TextMessage;

import jeus.jms.common.message.MessageProperty;
import jeus.jms.common.util.JMSExceptionFactory;
import jeus.jms.common.util.log.JeusMessage_JMS;

public class JeusJMSProducer implements JMSProducer {

    /**
     * Used only to create the message bodies for the typed send overloads; the send itself goes
     * through producer.
     */
    private Session session;
    private MessageProducer producer;

    /**
     * When null, sends block until the inner producer returns. When set, every later send is
     * asynchronous and reports to this listener.
     */
    private CompletionListener completionListener;

    // default Properties
    private MessageProperty defaultProperties;
    // default JMSHeader
    private String defaultJMSCorrelationID;
    /**
     * This and the other two header defaults start as null. sendInternal writes all three into
     * every message even when null, so a header already set on the message is replaced, or cleared
     * if the default is null.
     */
    private String defaultJMSType;
    private Destination defaultJMSReplyTo;


    /**
     * The JMSProducer API declares no checked exceptions, so a failure to create the inner
     * producer surfaces as a runtime exception from the constructor.
     */
    public JeusJMSProducer(Session session) {
        this.session = session;
        try {
            // A null destination gives an unbound producer, which is why every send call passes
            // its destination explicitly.
            this.producer = session.createProducer(null);
        } catch (JMSException e) {
            throw JMSExceptionFactory.toRuntimeException(e);
        }
        defaultProperties = new MessageProperty();
    }

    /**
     * Common path of all five send overloads: it validates the message, applies the defaults, then
     * sends either asynchronously or blocking.
     */
    private void sendInternal(Destination destination, Message message) throws JMSException {
        // A null message is rejected before any property or header is touched, so nothing is
        // partly applied.
        if (message == null) {
            throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._6406, (short) 8);
        }
        // Each default property is copied onto the message and overwrites a property of the same
        // name already set there. An empty default set leaves the message's own properties
        // untouched.
        for (Map.Entry<String, Object> entry : defaultProperties.entrySet()) {
            message.setObjectProperty(entry.getKey(), entry.getValue());
        }

        message.setJMSCorrelationID(defaultJMSCorrelationID);
        message.setJMSType(defaultJMSType);
        message.setJMSReplyTo(defaultJMSReplyTo);

        // Chooses the mode anew on each send, so changing setAsync between two sends changes only
        // the later one.
        if (completionListener != null) {
            producer.send(destination, message, completionListener);
        } else {
            producer.send(destination, message);
        }
    }

    @Override
    public JMSProducer send(Destination destination, Message message) {
        try {
            sendInternal(destination, message);
        } catch (JMSException ex) {
            throw JMSExceptionFactory.toRuntimeException(ex);
        }
        return this;
    }

    @Override
    public JMSProducer send(Destination destination, String body) {
        try {
            TextMessage message = session.createTextMessage(body);
            sendInternal(destination, message);
        } catch (JMSException ex) {
            throw JMSExceptionFactory.toRuntimeException(ex);
        }
        return this;
    }

    @Override
    public JMSProducer send(Destination destination, Map<String, Object> body) {
        try {
            MapMessage message = session.createMapMessage();
            // A null map produces an empty MapMessage rather than an error. An entry with a value
            // type MapMessage does not accept fails here, before anything is sent.
            if (body != null) {
                for (Map.Entry<String, Object> entry : body.entrySet()) {
                    message.setObject(entry.getKey(), entry.getValue());
                }
            }

            sendInternal(destination, message);
        } catch (JMSException ex) {
            throw JMSExceptionFactory.toRuntimeException(ex);
        }
        return this;
    }

    @Override
    public JMSProducer send(Destination destination, byte[] body) {
        try {
            BytesMessage message = session.createBytesMessage();
            // A null array likewise produces an empty BytesMessage.
            if (body != null) {
                message.writeBytes(body);
            }

            sendInternal(destination, message);
        } catch (JMSException ex) {
            throw JMSExceptionFactory.toRuntimeException(ex);
        }
        return this;
    }

    @Override
    public JMSProducer send(Destination destination, Serializable body) {
        try {
            ObjectMessage message = session.createObjectMessage(body);
            sendInternal(destination, message);
        } catch (JMSException ex) {
            throw JMSExceptionFactory.toRuntimeException(ex);
        }
        return this;
    }


    @Override
    public JMSProducer setDisableMessageID(boolean value) {
        try {
            producer.setDisableMessageID(value);
            return this;
        } catch (JMSException ex) {
            throw JMSExceptionFactory.toRuntimeException(ex);
        }
    }

    @Override
    public boolean getDisableMessageID() {
        try {
            return producer.getDisableMessageID();
        } catch (JMSException ex) {
            throw JMSExceptionFactory.toRuntimeException(ex);
        }
    }

    @Override
    public JMSProducer setDisableMessageTimestamp(boolean value) {
        try {
            producer.setDisableMessageTimestamp(value);
            return this;
        } catch (JMSException ex) {
            throw JMSExceptionFactory.toRuntimeException(ex);
        }
    }

    @Override
    public boolean getDisableMessageTimestamp() {
        try {
            return producer.getDisableMessageTimestamp();
        } catch (JMSException ex) {
            throw JMSExceptionFactory.toRuntimeException(ex);
        }
    }

    @Override
    public JMSProducer setDeliveryMode(int deliveryMode) {
        try {
            producer.setDeliveryMode(deliveryMode);
            return this;
        } catch (JMSException ex) {
            throw JMSExceptionFactory.toRuntimeException(ex);
        }
    }

    @Override
    public int getDeliveryMode() {
        try {
            return producer.getDeliveryMode();
        } catch (JMSException ex) {
            throw JMSExceptionFactory.toRuntimeException(ex);
        }
    }

    @Override
    public JMSProducer setPriority(int priority) {
        try {
            producer.setPriority(priority);
            return this;
        } catch (JMSException ex) {
            throw JMSExceptionFactory.toRuntimeException(ex);
        }
    }

    @Override
    public int getPriority() {
        try {
            return producer.getPriority();
        } catch (JMSException ex) {
            throw JMSExceptionFactory.toRuntimeException(ex);
        }
    }

    @Override
    public JMSProducer setTimeToLive(long timeToLive) {
        try {
            producer.setTimeToLive(timeToLive);
            return this;
        } catch (JMSException ex) {
            throw JMSExceptionFactory.toRuntimeException(ex);
        }
    }

    @Override
    public long getTimeToLive() {
        try {
            return producer.getTimeToLive();
        } catch (JMSException ex) {
            throw JMSExceptionFactory.toRuntimeException(ex);
        }
    }

    @Override
    public JMSProducer setDeliveryDelay(long deliveryDelay) {
        try {
            producer.setDeliveryDelay(deliveryDelay);
            return this;
        } catch (JMSException ex) {
            throw JMSExceptionFactory.toRuntimeException(ex);
        }
    }

    @Override
    public long getDeliveryDelay() {
        try {
            return producer.getDeliveryDelay();
        } catch (JMSException ex) {
            throw JMSExceptionFactory.toRuntimeException(ex);
        }
    }

    @Override
    public JMSProducer setAsync(CompletionListener completionListener) {
        this.completionListener = completionListener;
        return this;
    }

    @Override
    public CompletionListener getAsync() {
        return completionListener;
    }

    @Override
    public JMSProducer setProperty(String name, boolean value) {
        defaultProperties.setBooleanProperty(name, value);
        return this;
    }

    @Override
    public JMSProducer setProperty(String name, byte value) {
        defaultProperties.setByteProperty(name, value);
        return this;
    }

    @Override
    public JMSProducer setProperty(String name, short value) {
        defaultProperties.setShortProperty(name, value);
        return this;
    }

    @Override
    public JMSProducer setProperty(String name, int value) {
        defaultProperties.setIntProperty(name, value);
        return this;
    }

    @Override
    public JMSProducer setProperty(String name, long value) {
        defaultProperties.setLongProperty(name, value);
        return this;
    }

    @Override
    public JMSProducer setProperty(String name, float value) {
        defaultProperties.setFloatProperty(name, value);
        return this;
    }

    @Override
    public JMSProducer setProperty(String name, double value) {
        defaultProperties.setDoubleProperty(name, value);
        return this;
    }

    @Override
    public JMSProducer setProperty(String name, String value) {
        defaultProperties.setStringProperty(name, value);
        return this;
    }

    @Override
    public JMSProducer setProperty(String name, Object value) {
        try {
            defaultProperties.setObjectProperty(name, value);
            return this;

        } catch (JMSException e) {
            throw JMSExceptionFactory.toRuntimeException(e);
        }
    }

    @Override
    public JMSProducer clearProperties() {
        defaultProperties.clear();
        return this;
    }

    @Override
    public boolean propertyExists(String name) {
        return defaultProperties.containsKey(name);
    }

    @Override
    public boolean getBooleanProperty(String name) {
        try {
            return defaultProperties.getBooleanProperty(name);
        } catch (JMSException ex) {
            throw JMSExceptionFactory.toRuntimeException(ex);
        }
    }

    @Override
    public byte getByteProperty(String name) {
        try {
            return defaultProperties.getByteProperty(name);
        } catch (JMSException ex) {
            throw JMSExceptionFactory.toRuntimeException(ex);
        }
    }

    @Override
    public short getShortProperty(String name) {
        try {
            return defaultProperties.getShortProperty(name);
        } catch (JMSException ex) {
            throw JMSExceptionFactory.toRuntimeException(ex);
        }
    }

    @Override
    public int getIntProperty(String name) {
        try {
            return defaultProperties.getIntProperty(name);
        } catch (JMSException ex) {
            throw JMSExceptionFactory.toRuntimeException(ex);
        }
    }

    @Override
    public long getLongProperty(String name) {
        try {
            return defaultProperties.getLongProperty(name);
        } catch (JMSException ex) {
            throw JMSExceptionFactory.toRuntimeException(ex);
        }
    }

    @Override
    public float getFloatProperty(String name) {
        try {
            return defaultProperties.getFloatProperty(name);
        } catch (JMSException ex) {
            throw JMSExceptionFactory.toRuntimeException(ex);
        }
    }

    @Override
    public double getDoubleProperty(String name) {
        try {
            return defaultProperties.getDoubleProperty(name);
        } catch (JMSException ex) {
            throw JMSExceptionFactory.toRuntimeException(ex);
        }
    }

    @Override
    public String getStringProperty(String name) {
        try {
            return defaultProperties.getStringProperty(name);
        } catch (JMSException ex) {
            throw JMSExceptionFactory.toRuntimeException(ex);
        }
    }

    @Override
    public Object getObjectProperty(String name) {
        try {
            return defaultProperties.getObjectProperty(name);
        } catch (JMSException ex) {
            throw JMSExceptionFactory.toRuntimeException(ex);
        }
    }

    @Override
    public Set<String> getPropertyNames() {
        return defaultProperties.keySet();
    }

    @Override
    public JMSProducer setJMSCorrelationIDAsBytes(byte[] correlationID) {
        defaultJMSCorrelationID = new String(correlationID);
        return this;
    }

    @Override
    public byte[] getJMSCorrelationIDAsBytes() {
        return defaultJMSCorrelationID.getBytes();
    }

    @Override
    public JMSProducer setJMSCorrelationID(String correlationID) {
        defaultJMSCorrelationID = correlationID;
        return this;
    }

    @Override
    public String getJMSCorrelationID() {
        return defaultJMSCorrelationID;
    }

    @Override
    public JMSProducer setJMSType(String type) {
        defaultJMSType = type;
        return this;
    }

    @Override
    public String getJMSType() {
        return defaultJMSType;
    }

    @Override
    public JMSProducer setJMSReplyTo(Destination replyTo) {
        defaultJMSReplyTo = replyTo;
        return this;
    }

    @Override
    public Destination getJMSReplyTo() {
        return defaultJMSReplyTo;
    }
}
