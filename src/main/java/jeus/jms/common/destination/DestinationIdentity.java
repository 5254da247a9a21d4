/*
 * Holds the identity of a JMS destination: a type byte, a broker name and a local name, plus an ID
 * and a connection ID used for temporary destinations, both defaulting to -1. It has two wire
 * forms: writeExternal and readExternal always carry the temporary fields, while writeIdentity and
 * readIdentity carry them only for temporary types, so each reader must be paired with its own
 * writer. getDestination turns the identity into a concrete queue or topic object, and equality
 * depends only on the two names.
 */
package jeus.jms.common.destination;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;

import javax.jms.Destination;
import javax.naming.Reference;
import javax.naming.StringRefAddr;

import jeus.jms.ISerializable;
import jeus.util.ProtocolUtil;

public class DestinationIdentity implements ISerializable, Destination, Serializable {
	private static final long serialVersionUID = 3288398860483353516L;
	public static final String DEAD_LETTER_QUEUE_NAME = "JEUSMQ_DLQ";
	public static final String BROKER_NAME = "brokerName";
	public static final String LOCAL_NAME = "localName";
	private byte type;
	private String brokerName;
	private String localName;
	private long tempId;
	private int tempConnectionId;

	public DestinationIdentity() {
		this.tempId = -1L;
		this.tempConnectionId = -1;
	}

	public DestinationIdentity(byte type) {
		this.tempId = -1L;
		this.tempConnectionId = -1;
		this.type = type;
	}

	public DestinationIdentity(byte type, String brokerName, String name) {
		this.tempId = -1L;
		this.tempConnectionId = -1;
		this.type = type;
		this.brokerName = brokerName;
		this.localName = name;
	}

	public String getLocalName() {
		return this.localName;
	}

	public String getBrokerName() {
		return this.brokerName;
	}

	public byte getType() {
		return this.type;
	}

	/**
	 * Same value as getTemporaryID; the entry ID of a destination is its temporary ID, -1 unless
	 * set.
	 */
	public long getEntryID() {
		return this.tempId;
	}

	public long getTemporaryID() {
		return this.tempId;
	}

	public void setTemporaryID(long id) {
		this.tempId = id;
	}

	public int getTemporaryConnectionID() {
		return this.tempConnectionId;
	}

	public void setTemporaryConnctionID(int connectionID) {
		this.tempConnectionId = connectionID;
	}

	/**
	 * 113 and 116 are the types that getDestination maps to JeusTemporaryQueue and
	 * JeusTemporaryTopic.
	 */
	public boolean isTemporary() {
		return this.type == 113 || this.type == 116;
	}

	public boolean isDeadLetterQueue() {
		// Requires a non-null localName, since equals is called on it.
		return this.localName.equals("JEUSMQ_DLQ");
	}

	public void readExternal(DataInput in) throws IOException {
		this.type = in.readByte();
		this.brokerName = ProtocolUtil.readString(in);
		this.localName = ProtocolUtil.readString(in);
		this.tempId = in.readLong();
		this.tempConnectionId = in.readInt();
	}

	public void writeExternal(DataOutput out) throws IOException {
		out.writeByte(this.type);
		ProtocolUtil.writeString(this.brokerName, out);
		ProtocolUtil.writeString(this.localName, out);
		out.writeLong(this.tempId);
		out.writeInt(this.tempConnectionId);
	}

	public final void readIdentity(DataInput in) throws IOException {
		this.type = in.readByte();
		this.brokerName = ProtocolUtil.readString(in);
		this.localName = ProtocolUtil.readString(in);
		// The type is read first so isTemporary can decide whether the two temporary fields
		// follow; this must mirror writeIdentity.
		if (this.isTemporary()) {
			this.tempId = in.readLong();
			this.tempConnectionId = in.readInt();
		}

	}

	public final void writeIdentity(DataOutput out) throws IOException {
		out.writeByte(this.getType());
		ProtocolUtil.writeString(this.brokerName, out);
		ProtocolUtil.writeString(this.localName, out);
		if (this.isTemporary()) {
			out.writeLong(this.tempId);
			out.writeInt(this.tempConnectionId);
		}

	}

	public Destination getDestination() {
		Destination destination;
		switch (this.type) {
		case 81:
			destination = new JeusQueue(this.brokerName, this.localName);
			break;
		case 84:
			destination = new JeusTopic(this.brokerName, this.localName);
			break;
		case 113:
			destination = new JeusTemporaryQueue(this.brokerName, this.localName, this.tempId, this.tempConnectionId);
			break;
		case 116:
			destination = new JeusTemporaryTopic(this.brokerName, this.localName, this.tempId, this.tempConnectionId);
			break;
		default:
			// Any type not listed gives null rather than an exception, for example type 0 left by
			// the no-argument constructor.
			return null;
		}

		return destination;
	}

	public String getDestinationType() {
		switch (this.type) {
		case 81:
			return "Q";
		case 84:
			return "T";
		case 113:
			return "TQ";
		case 116:
			return "TT";
		default:
			// Unknown types print as D.
			return "D";
		}
	}

	public int addReferenceInfo(Reference ref) {
		int n = 0;
		// Positions 0 and 1 are used and the returned count, 2, is the next free position;
		// DestinationOF reads these two addresses back by name.
		ref.add(n++, new StringRefAddr("brokerName", this.brokerName));
		ref.add(n++, new StringRefAddr("localName", this.localName));
		return n;
	}

	public int hashCode() {
		// Uses localName only, which stays consistent with equals because equal identities always
		// share a localName; a null localName throws here.
		return this.localName.hashCode();
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof DestinationIdentity)) {
			return false;
		} else {
			DestinationIdentity target = (DestinationIdentity) obj;
			// Type and temporary IDs are not compared, so two identities with the same names are
			// equal whatever their type; a null brokerName matches only another null.
			if (this.localName.equals(target.localName)) {
				if (this.brokerName == null && target.brokerName == null) {
					return true;
				}

				if (this.brokerName != null && this.brokerName.equals(target.brokerName)) {
					return true;
				}
			}

			return false;
		}
	}

	public String toString() {
		// For example, a queue with broker b1 and local name orders prints Q(b1:orders).
		return this.getDestinationType() + "(" + this.brokerName + ":" + this.localName + ")";
	}
}
