/*
 * Carries a JMS ObjectMessage body either as a live Serializable or as the raw bytes received,
 * converting between them lazily. unmarshal and importMessage store only the bytes; getObject
 * deserializes them on first use, keeps the object and drops the bytes, with the deserialized flag
 * tracking which form is current. setObject stores a copy made by a serialize and deserialize
 * round trip, and marshal sends the raw bytes while they are still held and otherwise serializes
 * the object. clearBody saves the first cleared object so recoverBody can restore it.
 */
package jeus.jms.common.message;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;

import javax.jms.JMSException;
import javax.jms.ObjectMessage;

import jeus.jms.common.JeusJMSProperties;
import jeus.jms.common.destination.DestinationIdentity;
import jeus.jms.common.util.JMSExceptionFactory;
import jeus.jms.common.util.Utility;
import jeus.jms.common.util.log.JeusMessage_JMS;
import jeus.util.ProtocolUtil;
import jeus.util.Serializer;
import jeus.xml.binding.jeusDD.JmsMessageBodyType;
import jeus.xml.binding.jeusDD.JmsMessageType;

public class ObjectMessageImpl extends ClientMessage implements ObjectMessage {

    /**
     * Current body, meaningful only while deserialized is true.
     */
    private Serializable object;

    /** store current body to recover after body has been cleared */
    private Serializable oldObject;

    /**
     * Raw body bytes as received; set to null once the object form takes over.
     */
    private byte[] serialized;

    /**
     * Left false by the MetaHeader constructor so a received body is decoded only when getObject
     * asks for it.
     */
    private boolean deserialized;

    public ObjectMessageImpl() {
        super((byte) 79);
    }

    public ObjectMessageImpl(MetaHeader metaHeader) {
        super(metaHeader);
    }

    public ObjectMessageImpl(Serializable objectToSend) throws JMSException {
        super((byte) 79);
        setObject(objectToSend);
    }

    public Object clone() {
        // The copy shares the object and the byte array by reference; oldObject is not carried
        // over.
        ObjectMessageImpl objectMessage = (ObjectMessageImpl) getMessageClone();
        objectMessage.object = object;
        objectMessage.serialized = serialized;
        objectMessage.deserialized = deserialized;
        return objectMessage;
    }

    /**
     * Sets this ObjectMessage object with the specified Serializable object.
     * <p/>
     * The object is stored as a copy made by serializing and deserializing it.
     *
     * @param someObjectToSet is the Serializable object to set on this
     *                        ObjectMessage object.
     * @throws JMSException if object serialization fails.
     */
    public void setObject(Serializable someObjectToSet) throws JMSException {
        checkOutputStream();
        // Done before the null check, so setObject(null) also discards a received raw body.
        deserialized = true;
        serialized = null;

        if (someObjectToSet == null) {
            this.object = null;
            return;
        }
        try {
            Serializer serial = new Serializer();
            byte[] byteObject = serial.serialize(someObjectToSet);
            // The round trip stores a separate copy, so later changes to the caller's object do
            // not alter the message body.
            this.object = deserializeInnerData(byteObject);
        } catch (Exception ex) {
            throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._4230, ex);
        }
    }

    private Serializable deserializeInnerData(byte[] someBytes) throws JMSException {
        try {
            Serializer serial = new Serializer();
            return (Serializable) serial.deserialize(someBytes);
        } catch (Exception ex) {
            throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._4230, ex);
        }
    }


    /**
     * Gets the Serializable object contained in this ObjectMessage.
     * <p/>
     * A received body is deserialized on the first call and kept afterwards.
     *
     * @return the Serializable object containing in this ObjectMessage object
     * @throws JMSException Object Deserialization fails.
     */
    public synchronized Serializable getObject() throws JMSException {
        if (!deserialized) {
            try {
                // Null bytes give a null body, and a zero-length array is returned as the body
                // itself without calling the Serializer.
                object = serialized == null ?
                        null :
                        serialized.length == 0 ?
                                serialized :
                                (Serializable) new Serializer().deserialize(serialized);
            } catch (IOException e) {
                throw new JMSException(e.getMessage());
            }
            deserialized = true;
            // The bytes are dropped once decoded, so later calls return the cached object.
            serialized = null;
        }
        return object;
    }

    public void clearBody() {
        // Only the first clear saves a body, so repeated clearBody calls keep the earliest one for
        // recoverBody.
        if (oldObject == null) {
            oldObject = object;
        }
        object = null;
        serialized = null;
        deserialized = true;
        super.clearBody();
    }

    /**
     * restores the body saved by clearBody
     */
    protected void recoverBody() {
        if (oldObject != null) {
            object = oldObject;
            oldObject = null;
        }
    }


    public void marshal(DataOutput dos) throws IOException {
        // A body that was never decoded is re-sent byte for byte without deserializing it.
        if (serialized != null) {
            ProtocolUtil.writeBytes(serialized, dos);
        } else {
            ProtocolUtil.writeObject(object, dos);
        }
    }

    public void unmarshal(DataInput dis) throws IOException {
        // Only stores the bytes; decoding waits for getObject.
        serialized = ProtocolUtil.readBytes(dis);
    }

    public String toString() {
        return "ObjectMessage " + super.toString();
    }

    public boolean needToShortenBody() {
        // Measured on the raw serialized bytes.
        return serialized.length > JeusJMSProperties.MAX_MESSAGE_VIEW_SIZE;
    }

    public String getBody(boolean detail) {
        if (detail) {
            return Utility.getDump(serialized);
        } else {
            return Utility.getDump(serialized, JeusJMSProperties.MAX_MESSAGE_VIEW_SIZE) +
                    " ... [Total length:" +
                    serialized.length +
                    "]";
        }
    }

    public JmsMessageType exportMessage() throws JMSException {
        JmsMessageType msg = super.exportMessage();
        JmsMessageBodyType body = new JmsMessageBodyType();
        // Exports the raw serialized bytes, not the object.
        body.setObjectMessageBody(serialized);
        msg.setBody(body);
        return msg;
    }

    public void importMessage(JmsMessageType msg, DestinationIdentity currDest, boolean set)
            throws JMSException {

        super.importMessage(msg, currDest, set);

        if (!msg.isSetBody()) {
            throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._2245);
        }

        JmsMessageBodyType body = msg.getBody();
        if (!body.isSetObjectMessageBody()) {
            throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._2243);
        }
        // Kept raw so getObject decodes it on first use.
        serialized = body.getObjectMessageBody();
    }
}
