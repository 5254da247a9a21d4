/*
 * Holds the JMS header fields of a message and writes and reads them in a fixed binary order. The
 * metaInfo int doubles as a bit set: TIMESTAMP_FLAG, EXPIRE_FLAG and SCHEDULE_FLAG say whether the
 * timestamp, the expiration pair and the schedule time are present on the wire. The setters for
 * those values keep the bits in step with the values. readExternal reads the flags before the
 * optional fields, so writeExternal must put everything in the same order for a round trip to
 * work.
 */
package jeus.jms.common.message;

import jeus.jms.ISerializable;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.jms.DeliveryMode;
import javax.jms.Destination;

import jeus.jms.common.destination.DestinationFactory;
import jeus.jms.common.destination.DestinationIdentity;
import jeus.util.ProtocolUtil;

public class MessageHeader implements ISerializable, Cloneable {

    /**
     * Distinct bits within metaInfo, so any combination can be set at once.
     */
    public static final int TIMESTAMP_FLAG = 1;
    public static final int EXPIRE_FLAG = 2;
    public static final int SCHEDULE_FLAG = 4;

    private String correlationID;
    private DestinationIdentity replyTo;
    private DestinationIdentity destination;
    /**
     * Defaults to DeliveryMode.PERSISTENT until a setter or readExternal replaces it.
     */
    private int deliveryMode = DeliveryMode.PERSISTENT;
    private String jmsType;
    /**
     * expiration is an absolute time, while timeToLive is the relative value that was passed to
     * setJMSExpiration.
     */
    private long expiration;
    private long timeToLive;
    private int priority;
    private int metaInfo;
    private long schedule;

    private long timestamp;

    public MessageHeader() {
    }

    public MessageHeader(DataInput in) throws IOException {
        readExternal(in);
    }

    @Override
    public void readExternal(DataInput in) throws IOException {
        correlationID = ProtocolUtil.readString(in);
        destination = DestinationFactory.readDestination(in);
        replyTo = DestinationFactory.readDestination(in);
        deliveryMode = in.readInt();
        jmsType = ProtocolUtil.readString(in);
        priority = in.readInt();
        metaInfo = in.readInt();

        // The optional longs depend on the metaInfo just read. Example: metaInfo 5 (TIMESTAMP_FLAG
        // | SCHEDULE_FLAG) reads the timestamp and the schedule but no expiration pair. Within the
        // pair, timeToLive comes before expiration.
        if (isExpire()) {
            timeToLive = in.readLong();
            expiration = in.readLong();
        }
        if (isTimestamped()) {
            timestamp = in.readLong();
        }

        if (isScheduled()) {
            schedule = in.readLong();
        }
    }

    @Override
    public void writeExternal(DataOutput out) throws IOException {
        ProtocolUtil.writeString(correlationID, out);
        DestinationFactory.writeDestination(destination, out);
        DestinationFactory.writeDestination(replyTo, out);
        out.writeInt(deliveryMode);
        ProtocolUtil.writeString(jmsType, out);
        out.writeInt(priority);
        out.writeInt(metaInfo);
        // The order here must mirror readExternal field for field. A flag set without its value
        // being stored writes whatever the field holds, which is 0 by default.
        if (isExpire()) {
            out.writeLong(timeToLive);
            out.writeLong(expiration);
        }

        if (isTimestamped()) {
            out.writeLong(timestamp);
        }

        if (isScheduled()) {
            out.writeLong(schedule);
        }
    }

    public void setJMSMessageID(String id) {
        // The message ID is not kept in the header.
    }

    public long getJMSTimestamp() {
        return timestamp;
    }

    public void setJMSTimestamp(long timestamp) {
        this.timestamp = timestamp;
        // A zero timestamp clears the flag, so the timestamp is then neither written nor read.
        setValue(TIMESTAMP_FLAG, timestamp != 0);
    }

    public byte[] getJMSCorrelationIDAsBytes() {
        // Uses the platform default charset, as does setJMSCorrelationIDAsBytes, so the bytes
        // match only between JVMs with the same default.
        return correlationID == null ? null : correlationID.getBytes();
    }

    public void setJMSCorrelationIDAsBytes(byte[] correlationID) {
        this.correlationID = new String(correlationID);
    }

    public void setJMSCorrelationID(String correlationID) {
        this.correlationID = correlationID;
    }

    public String getJMSCorrelationID() {
        return correlationID;
    }

    public Destination getJMSReplyTo() {
        // Unwraps the identity through getDestination(). getReplyTo returns the
        // DestinationIdentity itself.
        return replyTo == null ? null : replyTo.getDestination();
    }

    public Destination getReplyTo() {
        return replyTo;
    }

    public void setJMSReplyTo(Destination replyTo) {
        // Any Destination that is not a DestinationIdentity fails here with a ClassCastException.
        this.replyTo = (DestinationIdentity) replyTo;
    }

    public Destination getJMSDestination() {
        return destination == null ? null : destination.getDestination();

    }

    public DestinationIdentity getDestination() {
        return destination;
    }

    public void setJMSDestination(Destination destination) {
        this.destination = (DestinationIdentity) destination;
    }

    // Set destination directly.
    public void setDestination(DestinationIdentity destination) {
        this.destination = destination;
    }

    public int getJMSDeliveryMode() {
        return deliveryMode;
    }

    public int getDeliveryMode() {
        return deliveryMode;
    }

    public void setJMSDeliveryMode(int deliveryMode) {
        this.deliveryMode = deliveryMode;
    }

    public String getJMSType() {
        return jmsType;
    }

    public void setJMSType(String type) {
        this.jmsType = type;
    }

    public long getJMSExpiration() {
        return expiration;
    }

    public long getExpiration() {
        return expiration;
    }

    public void setJMSExpiration(long expiration) {
        // The argument is a time-to-live, and it is turned into an absolute expiration. The base
        // is the header timestamp if one is set, otherwise the current clock, so setJMSTimestamp
        // should be called first. Example: with timestamp 1000 and argument 500, timeToLive
        // becomes 500 and expiration 1500. An argument of 0 leaves expiration at 0 and clears
        // EXPIRE_FLAG.
        timeToLive = expiration;
        if (expiration != 0)
            expiration += (isTimestamped() ? timestamp : System.currentTimeMillis());
        this.expiration = expiration;
        setValue(EXPIRE_FLAG, expiration != 0);
    }

    public long getTimeToLive() {
        return timeToLive;
    }

    public int getJMSPriority() {
        return priority;
    }

    public void setJMSPriority(int priority) {
        this.priority = priority;
    }

    public boolean isTimestamped() {
        return isSet(TIMESTAMP_FLAG);
    }

    public boolean isScheduled() {
        return isSet(SCHEDULE_FLAG);
    }

    public void setScheduled(boolean scheduled) {
        setValue(SCHEDULE_FLAG, scheduled);
    }

    public boolean isExpire() {
        return isSet(EXPIRE_FLAG);
    }

    public long getScheduledTime() {
        return schedule;
    }

    public void setScheduledTime(long schedule) {
        this.schedule = schedule;
        // A schedule of 0 clears SCHEDULE_FLAG, so no schedule is written.
        setScheduled(schedule != 0);
    }

    /**
     * meta header flag control method
     */

    private void setValue(int flag, boolean set) {
        if (set) {
            metaInfo |= flag;
        } else {
            metaInfo &= ~flag;
        }
    }

    private boolean isSet(int flag) {
        return (metaInfo & flag) != 0;
    }

    public int getMetaInfo() {
        return metaInfo;
    }

    public void setMetaInfo(int metaInfo) {
        // Replaces every flag at once. This decides which optional fields writeExternal emits,
        // independently of the values currently stored.
        this.metaInfo = metaInfo;
    }

    /**
     * This method returns the clone of itself.
     * 
     */

    public MessageHeader getClone() {
        // A field-by-field copy. The destination identities are shared by reference, not copied.
        MessageHeader clone = new MessageHeader();
        clone.correlationID = correlationID;
        clone.replyTo = replyTo;
        clone.destination = destination;
        clone.deliveryMode = deliveryMode;
        clone.jmsType = jmsType;
        clone.expiration = expiration;
        clone.timeToLive = timeToLive;
        clone.priority = priority;
        clone.timestamp = timestamp;
        clone.metaInfo = metaInfo;
        clone.schedule = schedule;
        return clone;
    }
}
