/*
 * Holds the fixed routing header of a JMS wire message and reads and writes it in a compact binary
 * form through DataInput and DataOutput. The layout is the magic number, the total length, the
 * metaInfo flag word and the targetID byte, then partial, group and observer fields chosen by
 * metaInfo bits, then broker and entity IDs chosen by targetID bits, and last the message type
 * byte. The optional parts are gated by flag bits written earlier, so setters that store such an
 * ID also set its bit, and readExternal must read each flag word before the fields it gates. The
 * volatile direct, delayed, sent and ignored markers are local state: they are neither serialized
 * nor copied by copyFrom or clone.
 */
package jeus.jms.common.message;

import jeus.jms.ISerializable;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;

public class MetaHeader implements ISerializable, Cloneable, Serializable {
	public static final int MAX_SIZE = 52;
	private static final byte NO_ID = -1;

	// ///
	public static final int MAGIC_NUMBER = 0x16696710;

	/**
	 * totalLength is written right after the 4-byte magic number, so its value sits at byte offset
	 * 4 of the encoded header and can be read or patched there without decoding the rest.
	 */
	public static final int SIZE_FIELD_INDEX = 4;

	// total length of message
	private int totalLength = 0;

	// ~~meta info

	public static final short NOT_PARTIAL = 0;

	public static final short NOT_IN_GROUP = 0;

	// This flag MUST NOT have negative value.
	// MetaHeader#metaInfo {
	private int metaInfo = 0;

	private static final int OBSERVER_FLAG = 1;

	private static final int REQUEST_FLAG = 2;

	private static final int SERVER_ROUTING_FLAG = 4;

	private static final int CLIENT_ROUTING_FLAG = 8;

	private static final int AGENCY_FLAG = 16;

	private static final int GROUP_FLAG = 32;

	private static final int PARTIAL_FLAG = 64;

	private static final int ADMIN_FLAG = 128;

	private static final int REDELIVERED_FLAG = 256;

	private static final int TRANSFORMED_FLAG = 512;

	private static final int BATCHED_FLAG = 1024;

	// }

	// Partial
	private short partialID = NOT_PARTIAL;
	// last message is indicated by most significant flag.
	private int partialSeq = 0;

	// Group
	private short groupID = NOT_IN_GROUP;
	// last message is indicated by most significant flag.
	private int groupSeq = 0;

	// Observer
	private int observerID = 0xffffffff; // -1: no observer

	// ~~target info

	// //////
	private static final byte RECOVERED_FLAG = 0x01;

	private static final byte ENTRY_FLAG = 0x02;

	private static final byte CONNECTION_FLAG = 0x04;

	private static final byte SESSION_FLAG = 0x08;

	private static final byte CONSUMER_FLAG = 0x10;

	private static final byte PRODUCER_FLAG = 0x20;

	private static final byte BROKER_FLAG = 0x40;

	public static final byte BROKER = BROKER_FLAG;

	/**
	 * Each plain target sets RECOVERED_FLAG and each *_RECOVER variant leaves it clear, because
	 * isRecovered treats a clear bit as recovered; for example CONSUMER is 0x1F and
	 * CONSUMER_RECOVER is 0x1E.
	 */
	public static final byte ENTRY = ENTRY_FLAG | RECOVERED_FLAG;

	public static final byte CONNECTION_RECOVER = ENTRY_FLAG | CONNECTION_FLAG;

	public static final byte CONNECTION = CONNECTION_RECOVER | RECOVERED_FLAG;

	public static final byte SESSION_RECOVER = CONNECTION_RECOVER | SESSION_FLAG;

	public static final byte SESSION = SESSION_RECOVER | RECOVERED_FLAG;

	/**
	 * This target skips SESSION_FLAG: CONNECTION_CONSUMER is 0x17, so writeTargetInfo sends the
	 * entry, connection and consumer IDs but no session ID.
	 */
	public static final byte CONNECTION_CONSUMER_RECOVER = CONNECTION_RECOVER | CONSUMER_FLAG;

	public static final byte CONNECTION_CONSUMER = CONNECTION_CONSUMER_RECOVER | RECOVERED_FLAG;

	public static final byte CONSUMER_RECOVER = SESSION_RECOVER | CONSUMER_FLAG;

	public static final byte CONSUMER = CONSUMER_RECOVER | RECOVERED_FLAG;

	public static final byte PRODUCER_RECOVER = SESSION_RECOVER | PRODUCER_FLAG;

	public static final byte PRODUCER = PRODUCER_RECOVER | RECOVERED_FLAG;

	// This value MUST be less than 0x80.
	// In other words, You MUST not set most significant bit set.
	private byte targetID;

	/**
	 * Goes on the wire only while the BROKER bit is set in targetID.
	 */
	private short brokerID;

	/**
	 * NO_ID widens to -1, which toString prints as "x" for every entity ID.
	 */
	private long entryID = NO_ID;

	private int connectionID = NO_ID;

	private int sessionID = NO_ID;

	private int consumerID = NO_ID;

	private int producerID = NO_ID;

	// ~~~~Others
	private byte msgType;

	/**
	 * Local processing markers, kept out of the binary form and out of copies.
	 */
	private volatile boolean direct;
	private volatile boolean delayed;
	private volatile boolean sent;
	private volatile boolean ignored;

	public MetaHeader() {
	}

	public MetaHeader(byte type) {
		msgType = type;
	}

	/**
	 * Decodes at once and throws InvalidMagicNumberException when the first int is not
	 * MAGIC_NUMBER.
	 */
	public MetaHeader(DataInput dis) throws IOException {
		readExternal(dis);
	}

	@Override
	public void writeExternal(DataOutput dos) throws IOException {
		// Nothing is length-prefixed, so the write order here must match readExternal field for
		// field or every later field is misread.
		dos.writeInt(MAGIC_NUMBER);
		dos.writeInt(totalLength);

		// meta info
		dos.writeInt(metaInfo);

		// Target info
		dos.writeByte(targetID);
		// The flag words are already written above, so the reader knows which of these optional
		// fields follow.
		writeMetaInfo(dos);
		writeTargetInfo(dos);
		dos.writeByte(msgType);
	}

	@Override
	public void readExternal(DataInput dis) throws IOException {

		// check magic code in head
		int magicNumber = dis.readInt();
		// A wrong magic number means the stream is not positioned at a header, so decoding stops
		// before reading garbage.
		if (magicNumber != MAGIC_NUMBER) {
			throw new InvalidMagicNumberException("invalid magic number " + magicNumber);
		}
		// total size
		totalLength = dis.readInt();

		// meta info
		metaInfo = dis.readInt();

		// Target info
		targetID = dis.readByte();

		// Fields whose flag bit is clear are not read and keep the values this object already
		// held.
		readMetaInfo(dis);

		readTargetInfo(dis);
		msgType = dis.readByte();
	}

	// ///

	public void copyFrom(MetaHeader metaHeader) {
		// Copies every serialized field; the four volatile markers are left as they are in this
		// object.
		totalLength = metaHeader.totalLength;
		metaInfo = metaHeader.metaInfo;

		// Partial
		partialID = metaHeader.partialID;
		partialSeq = metaHeader.partialSeq;

		// Group
		groupID = metaHeader.groupID;
		groupSeq = metaHeader.groupSeq;

		// Observer
		observerID = metaHeader.observerID;

		targetID = metaHeader.targetID;
		brokerID = metaHeader.brokerID;
		entryID = metaHeader.entryID;
		connectionID = metaHeader.connectionID;
		sessionID = metaHeader.sessionID;
		consumerID = metaHeader.consumerID;
		producerID = metaHeader.producerID;

		msgType = metaHeader.msgType;
	}

	public MetaHeader getClone() {
		return (MetaHeader) clone();
	}

	@Override
	public Object clone() {
		// Built with the constructor and copyFrom rather than Object.clone, so the direct,
		// delayed, sent and ignored markers start false in the copy.
		MetaHeader header = new MetaHeader();
		header.copyFrom(this);
		return header;
	}

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder(32);
		// For local target 0x1F, no broker, entry 5, connection 2, session 1, consumer 3, producer
		// -1 and a request with observer 7, this yields "T31:5:2:1:3:x::Q7".
		b.append('T').append(getLocalTargetID()).append(isSetBroker() ? "(" + brokerID + ")" : "");
		b.append(":").append(entryID < 0 ? "x" : String.valueOf(entryID));
		b.append(":").append(connectionID < 0 ? "x" : String.valueOf(connectionID));
		b.append(":").append(sessionID < 0 ? "x" : String.valueOf(sessionID));
		b.append(":").append(consumerID < 0 ? "x" : String.valueOf(consumerID));
		b.append(":").append(producerID < 0 ? "x" : String.valueOf(producerID));
		// "x" marks a notification; otherwise Q for a request or A for a reply is followed by the
		// observer ID.
		b.append("::").append(isNotifyMessage() ? "x" : (isFlagSet(metaInfo, REQUEST_FLAG) ? "Q" : "A") + observerID);
		return b.toString();
	}

	public String dumpString() {
		StringBuilder buf = new StringBuilder("MetaHeader[");
		buf.append("brokerID=").append(brokerID);
		buf.append(",entryID=").append(entryID);
		buf.append(",connectionID=").append(connectionID);
		buf.append(",sessionID=").append(sessionID);
		buf.append(",consumerID=").append(consumerID);
		buf.append(",producerID=").append(producerID);
		buf.append(",admin=").append(isAdminMessage() ? "true" : "false");
		return buf.append("]").toString();
	}

	// Flag 조사
	private boolean isFlagSet(int bitSet, int flag) {
		return (bitSet & flag) != 0;
	}

	// Getter/Setter /////////////////////////////////////////////////////////

	public int getTotalLength() {
		return totalLength;
	}

	public void setTotalLength(int totalLen) {
		this.totalLength = totalLen;
	}

	// [META] Partial ///////////////////////////////////////////////////////////
	//
	// Partial, group and observer data are written only when their flags are
	// set in metaInfo.
	//
	private void writeMetaInfo(DataOutput dos) throws IOException {
		// With all three flags set this adds 6 + 6 + 4 = 16 bytes after the targetID byte.
		if (isFlagSet(metaInfo, PARTIAL_FLAG)) {
			dos.writeShort(partialID);
			dos.writeInt(partialSeq);
		}
		if (isFlagSet(metaInfo, GROUP_FLAG)) {
			dos.writeShort(groupID);
			dos.writeInt(groupSeq);
		}
		if (isFlagSet(metaInfo, OBSERVER_FLAG)) {
			dos.writeInt(observerID);
		}
	}

	private void readMetaInfo(DataInput dis) throws IOException {
		if (isFlagSet(metaInfo, PARTIAL_FLAG)) {
			partialID = dis.readShort();
			partialSeq = dis.readInt();
		}
		if (isFlagSet(metaInfo, GROUP_FLAG)) {
			groupID = dis.readShort();
			groupSeq = dis.readInt();
		}
		if (isFlagSet(metaInfo, OBSERVER_FLAG)) {
			observerID = dis.readInt();
		}
	}

	private void setMetaFlag(int flag, boolean set) {
		if (set) {
			metaInfo |= flag;
		} else {
			// Clears only the given bit and leaves the other flags unchanged.
			metaInfo &= ~flag;
		}
	}

	public boolean isNotifyMessage() {
		// a message without the observer flag is a notification
		return !isFlagSet(metaInfo, OBSERVER_FLAG);
	}

	public void setObserved(boolean observed) {
		setMetaFlag(OBSERVER_FLAG, observed);
	}

	public boolean isRequestMessage() {
		// Both request and reply need the observer bit; with REQUEST_FLAG set but no observer the
		// message still counts as a notification.
		return isFlagSet(metaInfo, OBSERVER_FLAG) && isFlagSet(metaInfo, REQUEST_FLAG);
	}

	public boolean isReplyMessage() {
		return isFlagSet(metaInfo, OBSERVER_FLAG) && !isFlagSet(metaInfo, REQUEST_FLAG);
	}

	public void setRequestFlag(boolean request) {
		setMetaFlag(REQUEST_FLAG, request);
	}

	public boolean isRouting() {
		// if meta info is set ServerRouting flag or ClientRouting flag
		// it is related with msg routing route
		return isClientRouting() || isServerRouting();
	}

	public boolean isServerRouting() {
		return isFlagSet(metaInfo, SERVER_ROUTING_FLAG);
	}

	public void setServerRouting(boolean isRouting) {
		setMetaFlag(SERVER_ROUTING_FLAG, isRouting);
	}

	public boolean isClientRouting() {
		return isFlagSet(metaInfo, CLIENT_ROUTING_FLAG);
	}

	public void setClientRouting(boolean flag) {
		setMetaFlag(CLIENT_ROUTING_FLAG, flag);
	}

	public boolean isAgency() {
		return isFlagSet(metaInfo, AGENCY_FLAG);
	}

	public void setAgency() {
		setMetaFlag(AGENCY_FLAG, true);
	}

	public void setGroup(boolean set) {
		setMetaFlag(GROUP_FLAG, set);
	}

	public void setPartial(boolean set) {
		setMetaFlag(PARTIAL_FLAG, set);
	}

	public boolean isAdminMessage() {
		return isFlagSet(metaInfo, ADMIN_FLAG);
	}

	public void setAdmin(boolean isAdmin) {
		setMetaFlag(ADMIN_FLAG, isAdmin);
	}

	public boolean isRedelivered() {
		return isFlagSet(metaInfo, REDELIVERED_FLAG);
	}

	public void setRedelivered(boolean value) {
		setMetaFlag(REDELIVERED_FLAG, value);
	}

	public boolean isTransformed() {
		return isFlagSet(metaInfo, TRANSFORMED_FLAG);
	}

	public void setTransformed(boolean value) {
		setMetaFlag(TRANSFORMED_FLAG, value);
	}

	public void setBatched(boolean batch) {
		setMetaFlag(BATCHED_FLAG, batch);
	}

	public boolean isBatched() {
		return isFlagSet(metaInfo, BATCHED_FLAG);
	}

	// NOTE:
	// ABOUT PARTIALID AND SEQ
	//
	// the most significant bit of the sequence marks EOF
	//
	// if partialID is zero, there is not partial ID

	public boolean isPartialMessage() {
		// Decided by the stored ID being non-zero, not by PARTIAL_FLAG itself.
		return getPartialID() != NOT_PARTIAL;
	}

	public boolean isEOF() {
		// A message that is not split counts as its own last piece.
		return !isPartialMessage() || isPartialEOF();
	}

	public short getPartialID() {
		return partialID;
	}

	public void setPartialID(short id) {
		partialID = id;
		// Keeps PARTIAL_FLAG in step with the ID, so the partial fields are serialized exactly
		// when the ID is non-zero; setting NOT_PARTIAL drops them from the wire.
		setPartial(id != NOT_PARTIAL);
	}

	public int getPartialSequence() {
		// Masks off the EOF bit: a stored 0x80000003 returns 3.
		return partialSeq & 0x7fffffff;
	}

	public void setPartialSequence(int seq) {
		// Replaces the whole value, EOF bit included, so setPartialEOF must come after this call.
		partialSeq = seq;
	}

	public boolean isPartialEOF() {
		return (partialSeq & 0x80000000) != 0;
	}

	public void setPartialEOF() {
		partialSeq |= 0x80000000;
	}

	// [META] Group /////////////////////////////////////////////////////////////
	//

	public short getGroupID() {
		return groupID;
	}

	public void setGroupID(short gid) {
		groupID = gid;
		// Same pairing as setPartialID: a non-zero group ID turns on GROUP_FLAG so the group
		// fields are written.
		setGroup(gid != NOT_IN_GROUP);
	}

	public boolean isGroupedMessage() {
		return getGroupID() != NOT_IN_GROUP;
	}

	public int getGroupSequence() {
		return groupSeq & 0x7fffffff;
	}

	public void setGroupSequence(int inSequence) {
		this.groupSeq = inSequence;
	}

	public boolean isGroupEOF() {
		return (groupSeq & 0x80000000) != 0;
	}

	public void setGroupEOF() {
		groupSeq |= 0x80000000;
	}

	// [META] Observer //////////////////////////////////////////////////////////
	//
	public int getObserverID() {
		return observerID;
	}

	public void setObserverID(int id) {
		observerID = id;
		// Setting an observer turns on OBSERVER_FLAG, so the message becomes a request or reply
		// instead of a notification and the ID is serialized.
		setObserved(true);
	}

	/*---------------------------------------------------------------------------*/

	public boolean isRecovered() {
		// Inverted sense: a clear RECOVERED_FLAG means recovered.
		return (targetID & RECOVERED_FLAG) == 0;
	}

	public void setRecovered(boolean value) {
		// setRecovered(true) clears the bit, matching isRecovered.
		setTargetFlag(RECOVERED_FLAG, !value);
	}

	public byte getTargetID() {
		// When the broker bit is set only BROKER is returned and the local target bits are hidden;
		// getLocalTargetID gives those.
		if (isSetBroker()) {
			return MetaHeader.BROKER;
		}
		return targetID;
	}

	public void setTargetID(byte id)  {
		if (isSetBroker()) {
			// Keeps an already set broker bit so brokerID is still written; setTargetID(CONSUMER)
			// after setBrokerID stores 0x5F.
			id |= MetaHeader.BROKER;
		}
		targetID = id;
	}

	public boolean isSetBroker() {
		return (targetID & MetaHeader.BROKER) != 0;
	}

	public byte getLocalTargetID()  {
		// Drops the broker bit: 0x5F gives 0x1F.
		return (byte) (targetID & (byte) ~MetaHeader.BROKER);
	}

	public short getBrokerID() {
		return brokerID;
	}

	public void setBrokerID(short sid) {
		brokerID = sid;
		// Setting the broker bit makes writeTargetInfo emit brokerID before the entity IDs.
		setTargetFlag(MetaHeader.BROKER, true);
	}

	public long getEntryID() {
		return entryID;
	}

	public void setEntryID(long id) {
		entryID = id;
	}

	public int getConnectionID() {
		return connectionID;
	}

	public void setConnectionID(int id) {
		connectionID = id;
	}

	public int getSessionID() {
		return sessionID;
	}

	public void setSessionID(int id) {
		sessionID = id;
	}

	public int getConsumerID() {
		return consumerID;
	}

	public void setConsumerID(int id) {
		consumerID = id;
	}

	public int getProducerID() {
		return producerID;
	}

	public void setProducerID(int id) {
		producerID = id;
	}

	public byte getMessageType() {
		return msgType;
	}

	public void setMessageType(byte value) {
		msgType = value;
	}

	public void clear() {
		// Resets only the five entity IDs to -1; target bits, brokerID and metaInfo stay as they
		// are.
		entryID = NO_ID;
		sessionID = NO_ID;
		consumerID = NO_ID;
		producerID = NO_ID;
		connectionID = NO_ID;
	}

	private void writeTargetInfo(DataOutput dos) throws IOException {
		if (isSetBroker()) {
			dos.writeShort(brokerID);
		}
		// For CONSUMER with a broker set this writes 2 + 8 + 4 + 4 + 4 = 22 bytes: broker, entry,
		// connection, session and consumer IDs.
		byte target = getLocalTargetID();

		if (isFlagSet(target, ENTRY_FLAG)) {
			dos.writeLong(entryID);
		}
		if (isFlagSet(target, CONNECTION_FLAG)) {
			dos.writeInt(connectionID);
		}
		if (isFlagSet(target, SESSION_FLAG)) {
			dos.writeInt(sessionID);
		}
		if (isFlagSet(target, CONSUMER_FLAG)) {
			dos.writeInt(consumerID);
		}
		if (isFlagSet(target, PRODUCER_FLAG)) {
			dos.writeInt(producerID);
		}
	}

	private void readTargetInfo(DataInput dis) throws IOException {
		// Read in the same order writeTargetInfo wrote them, brokerID first.
		if (isSetBroker()) {
			brokerID = dis.readShort();
		}
		byte target = getLocalTargetID();

		if (isFlagSet(target, ENTRY_FLAG)) {
			entryID = dis.readLong();
		}
		if (isFlagSet(target, CONNECTION_FLAG)) {
			connectionID = dis.readInt();
		}
		if (isFlagSet(target, SESSION_FLAG)) {
			sessionID = dis.readInt();
		}
		if (isFlagSet(target, CONSUMER_FLAG)) {
			consumerID = dis.readInt();
		}
		if (isFlagSet(target, PRODUCER_FLAG)) {
			producerID = dis.readInt();
		}
	}

	private void setTargetFlag(int flag, boolean set) {
		if (set) {
			// The compound assignment narrows the int result back to a byte.
			targetID |= flag;
		} else {
			targetID &= ~flag;
		}
	}

	public boolean isDirect() {
		return direct;
	}

	public void setDirect(boolean value) {
		direct = value;
	}

	public boolean isDelayed() {
		return delayed;
	}

	public void setDelayed(boolean delayed) {
		this.delayed = delayed;
	}

	public boolean isSent() {
		return sent;
	}

	public void setSent(boolean value) {
		sent = value;
	}

	public boolean isIgnored() {
		return ignored;
	}

	public void setIgnored(boolean value) {
		ignored = value;
	}
}
