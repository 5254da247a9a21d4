/*
 * Identifies one message by a broker number, an entry number, a connection number and a sequence
 * number, plus a status byte whose bits mark it persisted, transacted, consumed or poisoned.
 * writeExternal and readExternal move the binary form, written and read back in the same field
 * order. The text form "ID:broker:entry:connection:sequence" is built only when first requested,
 * cached, and turned back into an object by parseMessageID. equals compares the four numbers and
 * ignores status, and hashCode hashes the text built from those same numbers, so equal IDs always
 * hash alike.
 */
package jeus.jms.common.message;

import jeus.jms.ISerializable;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;
import java.util.StringTokenizer;

import javax.jms.JMSException;

/**
 * Message ID Structure
 * +------+--------+-----------+--------------+---------------+----------+
 * | Size | 1 byte | 2 bytes   | 8 bytes      | 4 bytes       | 4 bytes  |
 * +------+--------+-----------+--------------+---------------+----------+
 * | Data | status | broker ID | entry ID     | connection ID | Seq.No   |
 * +------+--------+-----------+--------------+---------------+----------+
 * 
 * status     <->  persisted, transacted, consumed, poisoned flags
 */
public class MessageID implements Cloneable, ISerializable, Serializable {
	private static final long serialVersionUID = 9065991321877346586L;

	private static final String PREFIX = "ID";
	private static final String DELIMITER = ":";
	
	public static final byte PERSISTED = 0x01;
	public static final byte TRANSACTED = 0x02;
	public static final byte CONSUMED = 0x04;
	public static final byte POISONED = 0x08;

    /**
     * Matches the bytes writeExternal emits: 1 status + 2 broker + 8 entry + 4 connection + 4
     * sequence = 19.
     */
    public static final int KEY_SIZE = 19;
    /**
     * All four numbers are zero and no status bit is set, so its text is "ID:0:0:0:0".
     */
    public static final MessageID NULL = new MessageID((short) 0, 0, 0, 0);

    /**
     * Bits combine with OR, e.g. persisted and consumed together give 0x01 | 0x04 = 0x05.
     */
    private byte status;
	private short brokerID;
	private long entryID;
	private int connectionID;
	private int sequence;
	/**
	 * Being transient, this cache is left out of Java serialization and is rebuilt from the
	 * numbers on the next getJMSMessageID call.
	 */
	private transient String messageID;

	/**
	 * Takes an already built text so getClone can reuse it; the caller must pass text matching the
	 * numbers, or null.
	 */
	private MessageID(short brokerID, long entryID, int connectinID, int sequence, String messageID) {
		this.brokerID = brokerID;
		this.entryID = entryID;
		this.connectionID = connectinID;
		this.sequence = sequence;
		this.messageID = messageID;
	}
	
	/**
	 * Status starts at zero, so no flag is set until a setter is called.
	 */
	public MessageID(short brokerID, long entryID, int connectinID, int sequence) {
		this.brokerID = brokerID;
		this.entryID = entryID;
		this.connectionID = connectinID;
		this.sequence = sequence;
	}
	
	/**
	 * Reads the fields in the order writeExternal wrote them; the text cache stays null here.
	 */
	public MessageID(DataInput in) throws IOException {
		readExternal(in);
	}
	
	public byte getStatus() {
		return this.status;
	}

    public void setStatus(byte status) {
        this.status = status;
    }

    public short getBrokerID() {
		return this.brokerID;
	}
	
	public long getEntryID() {
		return this.entryID;
	}

	public int getConnectionID() {
		return this.connectionID;
	}

	public int getSequenceNumber() {
		return this.sequence;
	}

	/**
	 * Example: broker 1, entry 42, connection 7, sequence 3 give "ID:1:42:7:3".
	 */
	private void setJMSMessageID() {
		StringBuilder buffer = new StringBuilder(128);
		
		buffer.append(PREFIX).append(DELIMITER);
		buffer.append(this.brokerID).append(DELIMITER);
		buffer.append(this.entryID).append(DELIMITER);
		buffer.append(this.connectionID).append(DELIMITER);
		buffer.append(this.sequence);

		this.messageID = buffer.toString();
	}

    public String getJMSMessageID() {
    	if (this.messageID == null) {
    		setJMSMessageID();
    	}

        return this.messageID;
	}

	public boolean isPersisted() {
		return (isSet(PERSISTED));
	}
	
	public void setPersisted(boolean persisted) {
		setValue(PERSISTED, persisted);
	}

	public boolean isTransacted() {
		return (isSet(TRANSACTED));
	}
	
	public void setTransacted(boolean transacted) {
		setValue(TRANSACTED, transacted);
	}

    public boolean isConsumed() {
		return (isSet(CONSUMED));
	}
	
	public void setConsumed(boolean consumed) {
		setValue(CONSUMED, consumed);
	}

    public boolean isPoisoned() {
		return (isSet(POISONED));
	}

    public void setPoisoned(boolean poisoned) {
		setValue(POISONED, poisoned);
	}

	/**
	 * Sets or clears one bit and keeps the others, e.g. status 0x03 with TRANSACTED cleared
	 * becomes 0x03 & ~0x02 = 0x01.
	 */
	private void setValue(byte mask, boolean value) {
		if (value)
			this.status |= mask;
		else
			this.status &= ~mask;
	}

	private boolean isSet(byte mask) {
		return (this.status & mask) != 0;
	}

	@Override
	public void writeExternal(DataOutput out) throws IOException {
		// This order must stay identical to readExternal and to the size in KEY_SIZE.
		out.writeByte(this.status);
		out.writeShort(this.brokerID);
		out.writeLong(this.entryID);
		out.writeInt(this.connectionID);
		out.writeInt(this.sequence);
	}
	
	@Override
	public void readExternal(DataInput in) throws IOException {
		this.status = in.readByte();
        this.brokerID = in.readShort();
		this.entryID = in.readLong();
		this.connectionID = in.readInt();
		this.sequence = in.readInt();
	}
	
	/**
	 * Returns a copy of this <code>MessageID</code>.
	 * @return a copy
	 */
	public MessageID getClone() {
		// Passes the cached text across so the copy need not rebuild it; status is copied
		// afterwards because no constructor takes it.
		MessageID messageID = new MessageID(this.brokerID, this.entryID, this.connectionID, this.sequence, this.messageID);
		messageID.status = this.status;
		return messageID;
	}

	/**
	 * Returns a recreated copy of this <code>MessageID</code> with given update values.
	 * @param brokerID to be updated
	 * @param entryID to be updated
	 * @return a recreated copy
	 */
	public MessageID recreate(short brokerID, long entryID) {
		// No text is passed on, since broker and entry change; the copy builds its text from the
		// new values, while status is kept.
		MessageID messageID = new MessageID(brokerID, entryID, this.connectionID, this.sequence);
		messageID.status = this.status;
		return messageID;
	}

	/**
	 * Indicates whether some other object is "equal to" this one.
	 */
	@Override
	public boolean equals(Object another) {
		if (!(another instanceof MessageID)) {
			return false;
		}

		MessageID id = (MessageID) another;
        // Status is left out, so a consumed and an unconsumed copy of the same ID compare equal.
        return id.brokerID == this.brokerID &&
				id.entryID == this.entryID &&
                id.connectionID == this.connectionID &&
				id.sequence == this.sequence;
	}

	/**
	 * Returns a hash code value for the object.
	 */
	@Override
	public int hashCode() {
		return getJMSMessageID().hashCode();
	}

	/**
	 * Returns a string representation of the object.
	 */
	@Override
	public String toString() {
		return getJMSMessageID();
	}

	/**
	 * Message ID String structure
	 * ID:$BROKER_ID:$ENTRY_ID:$CONNECTION_ID:$MESSAGE_SEQUENCE
	 * @param messageID String structure
	 * @return the parsed message ID
	 * @throws JMSException if the string is not a valid message ID
	 */
	public static MessageID parseMessageID(String messageID) throws JMSException {
		try {
			// StringTokenizer skips empty tokens, so "ID::1:2:3:4" parses like "ID:1:2:3:4";
			// tokens after the fifth are never read, so extra fields are accepted.
			StringTokenizer tokenizer = new StringTokenizer(messageID, DELIMITER);
			String id = tokenizer.nextToken();
			if (!PREFIX.equals(id)) {
                throw new JMSException("invalid message id " + messageID);
			}
	
			// A value outside the short range, such as "40000", makes parseShort throw.
			short brokerID = Short.parseShort(tokenizer.nextToken());
			long entryID = Long.parseLong(tokenizer.nextToken());
			int connectionID = Integer.parseInt(tokenizer.nextToken());
			int sequence = Integer.parseInt(tokenizer.nextToken());
			
			return new MessageID(brokerID, entryID, connectionID, sequence);
		} catch (Throwable t) {
            // Every failure ends here and is rethrown as a new JMSException with this text: the
            // prefix check's own exception, a missing token, a malformed number, or a null string
            // rejected by the tokenizer.
            throw new JMSException("invalid message id " + messageID);
		}
	}
}
