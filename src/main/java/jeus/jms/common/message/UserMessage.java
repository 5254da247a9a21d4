/*
 * Abstract base for JEUS JMS messages that pairs a MessageID and a MessageHeader with an optional
 * MessageProperty table and a few provider fields: redelivery limit, message group data, global
 * order key and the LPQ flag. writeHeader and readHeader stream these fields in one fixed order,
 * and subclasses add body data through the writeBody/readBody and recoverBody hooks. Property
 * setters send names starting with JMS_JEUS_ to fields instead of the table. Two flags make the
 * body and the properties read-only. backupContents and recoverContents save and restore the
 * header and property table so a returned message can be reused and marked redelivered.
 */
package jeus.jms.common.message;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Map;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageFormatException;

import jeus.jms.common.JeusJMSProperties;
import jeus.jms.common.destination.DestinationIdentity;
import jeus.jms.common.util.JMSExceptionFactory;
import jeus.jms.common.util.log.JeusMessage_JMS;
import jeus.util.collection.queue.ProcessableMessage;

/**
 * UserMessage represents the message with user data. 
 * It CANNOT be constructed by user.<br><br> 
 * Basically, UserMessage consists of MessageHeader and MessageProperty, 
 * which can be set by user.
 * And there is additional ID for Session/ConnectionConsumer to hold the uniqueness of message
 * and Meta information to manage the associated message in the Jeus Server.
 */
public abstract class UserMessage extends MessageContainer implements Message, ProcessableMessage<MessageID> {
    /**
     * ID is assgined to show relationship to other messages.
     */
    protected MessageID messageID;

    /**
     * The basic header of JMS.
     */
    protected MessageHeader msgHeader;

    /**
     * The property which holds additional static property of message,
     * please find <code>MessageInfo</code>. <br>
     * Uniqueness of messasge concept extension of provider using property.
     */
    protected MessageProperty properties;

    /**
     * Holds the property table that was in place before the first clearProperties call;
     * recoverContents puts it back and sets this to null.
     */
    private MessageProperty originalPropertyTable;
    /**
     * Set only by backupContents; recoverContents assigns it to msgHeader as it stands, so
     * backupContents has to run first.
     */
    private MessageHeader originalHeader;
    /**
     * Set directly by setCompress or through the boolean property JMS_JEUS_Compaction.
     */
    protected boolean compress;

    /**
     * Written into the header stream; the int property JMS_JEUS_RedeliveryLimit also sets it.
     */
    protected int redeliveryLimit = JeusJMSProperties.DEFAULT_REDELIVERY_LIMIT;

    /**
     * The delivery count from the dequeue operation. <br>
     * This field cannot be change by user.
     */
    protected int deliveryCount = 0;

    /**
     * The three group fields go on the wire only when the name is non-null, so a numbering or end
     * flag set without a name is not written.
     */
    protected String messageGroupName = null;
    protected int messageGroupNumbering = 0;
    protected boolean messageGroupEnd = false;

    /**
     * Transient and not written by writeHeader; its value still travels because
     * setSendWithLPQInternal mirrors it into the JMS_JEUS_USE_LPQ entry of the property table.
     */
    protected transient boolean sendWithLPQ = false;
    protected String globalOrderKey = null;

    /**
     * check this message has compacted by user.
     */
    private transient boolean userCompaction;
    /**
     * guard property body. This data cannot be set through Jeus Message Property.
     */
    private transient boolean isReadOnlyProperty;
    /**
     * Checked by checkOutputStream, checkReadMode and checkWriteMode; clearBody resets it to
     * false.
     */
    private transient boolean isReadOnlyBody;

    /**
     * Starts with an empty header and a null messageID, so setMessageID must be called before
     * writeHeader, which dereferences messageID.
     */
    public UserMessage(byte messageType) {
        super(new MetaHeader(messageType));
        msgHeader = new MessageHeader();
    }

    /**
     * Leaves msgHeader null; it is expected to be filled by readHeader.
     */
    public UserMessage(MetaHeader metaHeader) {
        this(metaHeader, false);
    }

    protected UserMessage(MetaHeader metaHeader, boolean createMsgHeader) {
        super(metaHeader);
        if (createMsgHeader) {
            msgHeader = new MessageHeader();
        }
    }

    @Override
    public void writeExternal(DataOutput out) throws IOException {
        writeMessage(out);
    }

    @Override
    public void readExternal(DataInput in) throws IOException {
        readMessage(in);
    }

    /**
     * Header always comes before body, and readMessage reads them in the same order.
     */
    public void writeMessage(DataOutput out) throws IOException {
        writeHeader(out);
        writeBody(out);
    }

    public void readMessage(DataInput in) throws IOException {
        readHeader(in);
        readBody(in);
    }

    /**
     * Stream layout: id, header, int flag 0 or 1 with the optional properties, redelivery limit,
     * boolean flag with the optional group name, numbering and end, then boolean flag with the
     * optional global order key.
     */
    public void writeHeader(DataOutput out) throws IOException {
        messageID.writeExternal(out);

        msgHeader.writeExternal(out);

        // A null table is written as int 0. Because setSendWithLPQInternal sets an emptied table
        // back to null, a message without properties costs only this int.
        if (properties == null)
            out.writeInt(0);
        else {
            out.writeInt(1);
            properties.writeExternal(out);
        }

        out.writeInt(redeliveryLimit);

        if (messageGroupName != null) {
            out.writeBoolean(true);
            out.writeUTF(messageGroupName);
            out.writeInt(messageGroupNumbering);
            out.writeBoolean(messageGroupEnd);
        } else
            out.writeBoolean(false);

        if (globalOrderKey != null) {
            out.writeBoolean(true);
            out.writeUTF(globalOrderKey);
        } else
            out.writeBoolean(false);
    }

    /**
     * Builds fresh MessageID and MessageHeader instances from the stream. Group fields and
     * globalOrderKey are assigned only when their flag is set, so values already on this object
     * stay when the flag is false.
     */
    public void readHeader(DataInput in) throws IOException {
        messageID = new MessageID(in);

        msgHeader = new MessageHeader(in);

        int flag = in.readInt();
        if (flag == 0)
            properties = null;
        else {
            properties = new MessageProperty();
            properties.readExternal(in);
        }

        redeliveryLimit = in.readInt();

        // The boolean flag is turned into 0 or 1 so the same int variable used for the properties
        // flag can be tested.
        flag = in.readBoolean() ? 1 : 0;
        if (flag != 0) {
            messageGroupName = in.readUTF();
            messageGroupNumbering = in.readInt();
            messageGroupEnd = in.readBoolean();
        }

        flag = in.readBoolean() ? 1 : 0;
        if (flag != 0) {
            globalOrderKey = in.readUTF();
        }
    }

    /**
     * Hook for subclasses; the base writes nothing after the header.
     */
    public void writeBody(DataOutput out) throws IOException {
        // implement for body data
    }

    public void readBody(DataInput in) throws IOException {
        // implement for body data
    }

    /**
     * Throws the JMS exception with code _4225 when the body is read-only.
     */
    void checkOutputStream() throws JMSException {
        if(isReadOnlyBody())
            throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._4225, 6);
    }

    // Recovery contents after returned to provider by user.
    public void recoverContents() {
        // Restores the header saved by backupContents, then the property table if clearProperties
        // replaced it. Setting the saved table to null lets the next clearProperties save a new
        // one.
        msgHeader = originalHeader;

        if (originalPropertyTable != null) {
            properties = originalPropertyTable;
            originalPropertyTable = null;
        }

        // Body type
        recoverBody();

        // Redelivered is stored in the meta header, so this survives the header swap above.
        setJMSRedelivered(true);
    }

    protected void recoverBody() {
        // subclasses with a body restore it here
    }

    /**
     * For a null messageID and destination D the result is "{N:{--}" followed by the superclass
     * text, "->D" and "}". The reply-to part is added only when it is set.
     */
    public String toString() {
        StringBuilder b = new StringBuilder("{N:{");
        b.append(messageID == null ? "--}" : messageID + "}");
        b.append(super.toString());
        if (msgHeader != null) {
            b.append("->").append(msgHeader.getDestination());
            Destination reply = msgHeader.getReplyTo();
            if (reply != null)
                b.append("->").append(reply);
        }
        b.append('}');
        return b.toString();
    }

    @Override
    public String dumpString() {
        StringBuilder buf = new StringBuilder(super.dumpString());
        buf.append(" + UserMessage[messageID=");
        buf.append(messageID);
        buf.append(",msgHeader=");
        buf.append(msgHeader);
        buf.append(",properties=");
        buf.append(properties);
        buf.append("]");

        return buf.toString();
    }

    /**
     * Redelivered is held in the meta header from the superclass, not in MessageHeader, so
     * readHeader does not reset it.
     */
    public boolean getJMSRedelivered() {
        return metaHeader.isRedelivered();
    }

    public void setJMSRedelivered(boolean redelivered) {
        metaHeader.setRedelivered(redelivered);
    }

    /**
     * clear all meta info
     */
    public void clearMetaHeader() {
        metaHeader.clear();
    }

    /**
     * MessageID is inner identity to distinguish the message in a session/connetionConsumer scope.
     * 
     * @return message id
     */
    public MessageID getMessageID() {
        return messageID;
    }

    /**
     * Satisfies ProcessableMessage by returning the same MessageID.
     */
    public MessageID getID() {
        return getMessageID();
    }

    public void setMessageID(MessageID messageID) {
        this.messageID = messageID;
    }

    /**
     * Returns null before an ID is assigned instead of throwing.
     */
    public String getJMSMessageID() {
        return messageID == null ? null : messageID.getJMSMessageID();
    }

    /**
     * These transaction and persistence flags live in messageID, so they need a non-null ID.
     */
    public boolean isTransacted() {
        return messageID.isTransacted();
    }

    public void setTransacted(boolean transacted) {
        messageID.setTransacted(transacted);
    }
    
    public boolean isPersisted() {
    	return messageID.isPersisted();
    }
    
    public void setPersisted(boolean persisted) {
    	messageID.setPersisted(persisted);
    }

    public MessageHeader getHeader() {
        return msgHeader;
    }

    /**
     * True only when the header's delivery mode equals DeliveryMode.PERSISTENT.
     */
    public boolean isPersistent() {
        return msgHeader.getDeliveryMode() == javax.jms.DeliveryMode.PERSISTENT;
    }

    public DestinationIdentity getDestination() {
        return msgHeader.getDestination();
    }

    public boolean isExpire() {
        return msgHeader.isExpire();
    }

    public long getExpiration() {
        return msgHeader.getExpiration();
    }

    public long getTimeToLive() {
        return msgHeader.getTimeToLive();
    }

    public boolean isScheduled() {
        return msgHeader.isScheduled();
    }

    public long getScheduledTime() {
        return msgHeader.getScheduledTime();
    }

    public void setScheduledTime(long schedule) {
        msgHeader.setScheduledTime(schedule);
    }

    /**
     * Meta info is kept in the MessageHeader, not in the meta header of the superclass.
     */
    public int getMetaInfo() {
        return msgHeader.getMetaInfo();
    }

    public void setMetaInfo(int metaInfo) {
        msgHeader.setMetaInfo(metaInfo);
    }
    
    public byte getMessageType() {
        return metaHeader.getMessageType();
    }

    // methods for message header.
    @Override
    public void setJMSMessageID(String id) {
        msgHeader.setJMSMessageID(id);
    }

    @Override
    public long getJMSTimestamp() {
        return msgHeader.getJMSTimestamp();
    }

    @Override
    public void setJMSTimestamp(long timestamp) {
        msgHeader.setJMSTimestamp(timestamp);
    }

    @Override
    public String getJMSCorrelationID() {
        return msgHeader.getJMSCorrelationID();
    }

    @Override
    public void setJMSCorrelationID(String correlationID) {
        msgHeader.setJMSCorrelationID(correlationID);
    }

    @Override
    public byte[] getJMSCorrelationIDAsBytes() {
        return msgHeader.getJMSCorrelationIDAsBytes();
    }

    @Override
    public void setJMSCorrelationIDAsBytes(byte[] correlationID) {
        msgHeader.setJMSCorrelationIDAsBytes(correlationID);
    }

    @Override
    public Destination getJMSReplyTo() throws JMSException {
        return msgHeader.getJMSReplyTo();
    }

    @Override
    public void setJMSReplyTo(Destination replyTo) {
        msgHeader.setJMSReplyTo(replyTo);
    }

    @Override
    public Destination getJMSDestination() throws JMSException {
        return msgHeader.getJMSDestination();
    }

    @Override
    public void setJMSDestination(Destination destination) {
        msgHeader.setJMSDestination(destination);
    }

    @Override
    public int getJMSDeliveryMode() {
        return msgHeader.getJMSDeliveryMode();
    }

    @Override
    public void setJMSDeliveryMode(int deliveryMode) {
        msgHeader.setJMSDeliveryMode(deliveryMode);
    }

    @Override
    public String getJMSType() {
        return msgHeader.getJMSType();
    }

    @Override
    public void setJMSType(String type) {
        msgHeader.setJMSType(type);
    }

    @Override
    public long getJMSExpiration() {
        return msgHeader.getJMSExpiration();
    }

    @Override
    public void setJMSExpiration(long expiration) {
        msgHeader.setJMSExpiration(expiration);
    }

    @Override
    public int getJMSPriority() {
        return msgHeader.getJMSPriority();
    }

    @Override
    public void setJMSPriority(int priority) {
        msgHeader.setJMSPriority(priority);
    }

    @Override
    public long getJMSDeliveryTime() {
        // A scheduled message reports its scheduled time; otherwise the timestamp is returned. For
        // example, a message sent at time 1000 with schedule 5000 reports 5000.
        return isScheduled() ? getScheduledTime() : getJMSTimestamp();
    }

    /**
     * The delivery time follows from the producer's delivery delay when the message is sent; a
     * value set here is not used, as JMS requires.
     */
    @Override
    public void setJMSDeliveryTime(long deliveryTime) {
    }

    /**
     * A null body casts to null for any class. A body of the wrong type, such as a String
     * requested as Integer, throws MessageFormatException carrying the requested class name.
     */
    @Override
    public <T> T getBody(Class<T> c) throws JMSException {
        Object body = getBodyObject();
        if (body != null && !c.isInstance(body))
            throw new MessageFormatException(c.getName());
        return c.cast(body);
    }

    @Override
    @SuppressWarnings("rawtypes")
    public boolean isBodyAssignableTo(Class c) throws JMSException {
        try {
            Object body = getBodyObject();
            return body == null || c.isInstance(body);
        } catch (MessageFormatException e) {
            return false;
        }
    }

    /**
     * Readable, body and properties are read-only as in a received message; otherwise they may be
     * written again.
     */
    public void setReadable(boolean readable) {
        // One flag drives both guards: true locks the body and the properties the way a received
        // message is locked, and false unlocks both.
        setReadOnlyBody(readable);
        setReadOnlyProperty(readable);
    }

    /**
     * The body as getBody returns it; null when there is none.
     */
    protected Object getBodyObject() throws JMSException {
        // Subclasses override this; the base has no body, so getBody returns null for every class.
        return null;
    }

    // methods for message property.
    public MessageProperty getProperties() {
        return properties;
    }

    public boolean hasUserProperties() {
        // A table that exists but is empty counts as no user properties.
        return properties == null ? false : !properties.isEmpty();
    }

    @Override
    public boolean propertyExists(String name) {
        // Does not create the table, unlike the typed getters.
        return properties == null ? false : properties.containsKey(name);
    }

    @Override
    public boolean getBooleanProperty(String name) throws JMSException {
        // Every getter first creates an empty table if none exists, so reading from a message
        // without properties queries an empty table rather than a null one.
        checkPropertyTable();
        return properties.getBooleanProperty(name);
    }

    @Override
    public byte getByteProperty(String name) throws JMSException {
        checkPropertyTable();
        return properties.getByteProperty(name);
    }

    @Override
    public short getShortProperty(String name) throws JMSException {
        checkPropertyTable();
        return properties.getShortProperty(name);
    }

    @Override
    public int getIntProperty(String name) throws JMSException {
        checkPropertyTable();
        return properties.getIntProperty(name);
    }

    @Override
    public long getLongProperty(String name) throws JMSException {
        checkPropertyTable();
        return properties.getLongProperty(name);
    }

    @Override
    public float getFloatProperty(String name) throws JMSException {
        checkPropertyTable();
        return properties.getFloatProperty(name);
    }

    @Override
    public double getDoubleProperty(String name) throws JMSException {
        checkPropertyTable();
        return properties.getDoubleProperty(name);
    }

    @Override
    public String getStringProperty(String name) throws JMSException {
        // The message type is taken from the meta header, not from the property table.
        if (name.equals("JMS_JEUS_MESSAGE_TYPE")) {
            // Converts the byte message type from the meta header through MessageInfo.
            return MessageInfo.getMessageType(metaHeader.getMessageType());
        }
        checkPropertyTable();
        return properties.getStringProperty(name);
    }

    @Override
    public Object getObjectProperty(String name) throws JMSException {
        checkPropertyTable();
        return properties.getObjectProperty(name);

    }

    @Override
    public Enumeration getPropertyNames() throws JMSException {
        checkPropertyTable();
        return properties.getPropertyNames();
    }

    /**
     * Order matters: the read-only check comes first, then any JMS_JEUS_ name is consumed without
     * reaching the table, and only then is the table created and written.
     */
    @Override
    public void setBooleanProperty(String name, boolean value) throws JMSException {
        checkReadOnlyProperty();
        if (checkJeusProperty(name, value))
            return;
        
        checkPropertyTable();
        properties.setBooleanProperty(name, value);
    }

    /**
     * The byte, short, float, double and object setters skip checkJeusProperty, so a JMS_JEUS_
     * name set through them is stored in the table like any other name.
     */
    @Override
    public void setByteProperty(String name, byte value) throws JMSException {
        checkReadOnlyProperty();
        checkPropertyTable();
        properties.setByteProperty(name, value);
    }

    @Override
    public void setShortProperty(String name, short value) throws JMSException {
        checkReadOnlyProperty();
        checkPropertyTable();
        properties.setShortProperty(name, value);
    }

    @Override
    public void setIntProperty(String name, int value) throws JMSException {
        checkReadOnlyProperty();
        if (checkJeusProperty(name, value))
            return;
        
        checkPropertyTable();
        properties.setIntProperty(name, value);
    }

    @Override
    public void setLongProperty(String name, long value) throws JMSException {
        checkReadOnlyProperty();
        if (checkJeusProperty(name, value))
            return;
        
        checkPropertyTable();
        properties.setLongProperty(name, value);
    }

    @Override
    public void setFloatProperty(String name, float value) throws JMSException {
        checkReadOnlyProperty();
        checkPropertyTable();
        properties.setFloatProperty(name, value);
    }

    @Override
    public void setDoubleProperty(String name, double value) throws JMSException {
        checkReadOnlyProperty();
        checkPropertyTable();
        properties.setDoubleProperty(name, value);
    }

    @Override
    public void setStringProperty(String name, String value) throws JMSException {
        checkReadOnlyProperty();
        if (checkJeusProperty(name, value))
            return;
        
        checkPropertyTable();
        properties.setStringProperty(name, value);
    }

    @Override
    public void setObjectProperty(String name, Object value) throws JMSException {
        checkReadOnlyProperty();
        checkPropertyTable();
        properties.setObjectProperty(name, value);
    }

    /**
     * Replaces the whole table without the read-only check used by the single-property setters.
     */
    public void setProperties(Map<String, Object> map) throws JMSException {
        properties = new MessageProperty(map);
    }

    /**
     * Synchronized so that concurrent first accesses create only one table.
     */
    private synchronized void checkPropertyTable() {
        if (properties == null)
            properties = new MessageProperty();
    }

    @Override
    public void clearProperties() {
        // The first call saves the current table for recoverContents and starts a new empty one.
        // Later calls clear the current table in place, leaving the saved one untouched.
        if (originalPropertyTable == null) {
            originalPropertyTable = properties;
            properties = new MessageProperty();
        } else
            properties.clear();

        // Properties become writable after clearing, as JMS requires.
        setReadOnlyProperty(false);
    }

    /**
     * Throws the same JMS exception, code _4225, as checkOutputStream.
     */
    private void checkReadOnlyProperty() throws JMSException {
        if(isReadOnlyProperty)
            throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._4225, 6);
    }
    
    // JMS_JEUS_ properties
    
    private boolean checkJeusProperty(String key, boolean value) {
        // Names are matched without regard to case, but the return value uses case-sensitive
        // startsWith. A lower-case "jms_jeus_compaction" therefore sets compress and is also
        // stored in the table.
        if (key.equalsIgnoreCase("JMS_JEUS_Compaction")) {
            setCompress(value);
            userCompaction = true;
        } else if(key.equalsIgnoreCase("JMS_JEUS_MSG_GROUP_END")) {
            setMessageGroupEnd(value);
        } else if(key.equalsIgnoreCase("JMS_JEUS_USE_LPQ")) {
            setSendWithLPQInternal(value);
        }
        
        // JMS_JEUS_ properties MUST not be set in message property.
        return key.startsWith("JMS_JEUS_");
    }
    
    /**
     * Int variant: JMS_JEUS_RedeliveryLimit sets redeliveryLimit, and JMS_JEUS_MSG_GROUP_NUMBERING
     * sets the group numbering.
     */
    private boolean checkJeusProperty(String key, int value) {
        if (key.equalsIgnoreCase("JMS_JEUS_RedeliveryLimit")) {
            setRedeliveryLimit(value);
        } else if(key.equalsIgnoreCase("JMS_JEUS_MSG_GROUP_NUMBERING")) {
            setMessageGroupNumbering(value);
        }
        
        // JMS_JEUS_ properties MUST not be set in message property.
        return key.startsWith("JMS_JEUS_");
    }
    
    /**
     * Long variant: JMS_JEUS_Schedule becomes the header's scheduled time, which also feeds
     * getJMSDeliveryTime.
     */
    private boolean checkJeusProperty(String key, long value) {
        if(key.equalsIgnoreCase("JMS_JEUS_Schedule")) {
            setScheduledTime(value);
        }
        
        // JMS_JEUS_ properties MUST not be set in message property.
        return key.startsWith("JMS_JEUS_");
    }
    
    /**
     * String variant: JMS_JEUS_MSG_GROUP_NAME sets the group name. Since writeHeader checks only
     * the name, setting it also makes the numbering and end flag go on the wire.
     */
    private boolean checkJeusProperty(String key, String value) throws JMSException {
        if (key.equalsIgnoreCase("JMS_JEUS_MSG_GROUP_NAME")) {
            setMessageGroupName(value);
        } else if(key.equalsIgnoreCase("JMS_JEUS_MESSAGE_TYPE")) {
            // The message type can only be read, since getStringProperty answers it from the meta
            // header; an attempt to set it throws.
            throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._4229, "JMS_JEUS_MESSAGE_TYPE");
        }

        // JMS_JEUS_ properties MUST not be set in message property.
        return key.startsWith("JMS_JEUS_");
    }

    // Getter, Setter

    public String getMessageGroupName() {
        return messageGroupName;
    }

    public void setMessageGroupName(String messageGroupName) {
        this.messageGroupName = messageGroupName;
    }

    public int getMessageGroupNumbering() {
        return messageGroupNumbering;
    }

    public void setMessageGroupNumbering(int messageGroupNumbering) {
        this.messageGroupNumbering = messageGroupNumbering;
    }

    public boolean isMessageGroupEnd() {
        return messageGroupEnd;
    }

    public void setMessageGroupEnd(boolean messageGroupEnd) {
        this.messageGroupEnd = messageGroupEnd;
    }

    public String getGlobalOrderKey() {
        return globalOrderKey;
    }

    public void setGlobalOrderKey(String globalOrderKey) {
        this.globalOrderKey = globalOrderKey;
    }

    public boolean isSentWithLPQ() {
        return sendWithLPQ;
    }

    public void setSendWithLPQ(boolean sendWithLPQ) {
        setSendWithLPQInternal(sendWithLPQ);
    }
    
    /**
     * Writes straight to the table, which bypasses the prefix filter. When set to false and the
     * removal leaves the table empty, the table is set back to null so writeHeader writes flag 0.
     */
    private void setSendWithLPQInternal(boolean sendWithLPQ) {
        this.sendWithLPQ = sendWithLPQ;
        
        if(sendWithLPQ) {
            checkPropertyTable();
            properties.setBooleanProperty("JMS_JEUS_USE_LPQ", true);
        } else if (properties != null) {
            properties.remove("JMS_JEUS_USE_LPQ");
            
            if(properties.isEmpty())
                properties = null;
        }
    }
    
    public void setCompress(boolean compress) {
        this.compress = compress;
    }

    /**
     * True once JMS_JEUS_Compaction has been set through a boolean property; setCompress alone
     * leaves it false.
     */
    public boolean userCompaction() {
        return userCompaction;
    }

    /**
     * Empty body, so acknowledging a message has no effect here.
     */
    @Override
    public void acknowledge() throws JMSException {
    }

    @Override
    public void clearBody() {
        // Only unlocks the body; this base holds no body data to erase.
        isReadOnlyBody = false;
    }

    /**
     * Reads need a read-only body and throw code _3131 otherwise; checkWriteMode below is the
     * reverse and throws code _3132.
     */
    protected void checkReadMode() throws JMSException {
        if(!isReadOnlyBody) {
            throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._3131, 5);
        }
    }
    
    protected void checkWriteMode() throws JMSException {
        if(isReadOnlyBody) {
            throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._3132, 6);
        }
    }
    
    public int getRedeliveryLimit() {
        return this.redeliveryLimit;
    }

    public void setRedeliveryLimit(int redeliveryLimit) {
        this.redeliveryLimit = redeliveryLimit;
    }

    /**
     * Package-private, so subclasses in other packages cannot call it.
     */
    boolean isReadOnlyBody() {
        return isReadOnlyBody;
    }

    public void setReadOnlyBody(boolean value) {
        isReadOnlyBody = value;
    }

    public void setReadOnlyProperty(boolean value) {
        isReadOnlyProperty = value;
    }

    /**
     * Store original header and continue with a clone of it.
     */
    public void backupContents() {
        // Keeps the current header for recoverContents and carries on with a clone, so later
        // header changes do not reach the saved copy. msgHeader must be non-null.
        originalHeader = msgHeader;
        msgHeader = msgHeader.getClone();
    }

    public void increaseDeliveryCount() {
        // The count rises from 0 to 1 on the first delivery without marking redelivered, and from
        // 1 to 2 the flag is set.
        if (++deliveryCount > 1)
            setJMSRedelivered(true);
    }

    public void decreaseDeliveryCount() {
        // From 2 to 1 the flag stays as it is. Only a drop below 1, such as 1 to 0, clears
        // redelivered.
        if (--deliveryCount < 1)
            setJMSRedelivered(false);
    }

    public int getDeliveryCount() {
        return deliveryCount;
    }
}
