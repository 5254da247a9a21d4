package jeus.jms.common.message.admin;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.jms.JMSException;

import jeus.jms.common.JMSEntry;
import jeus.jms.common.JMSRequestableEntry;
import jeus.jms.common.message.MessageContainer;
import jeus.jms.common.message.MetaHeader;
import jeus.util.ProtocolUtil;

/**
 * A control message between client and broker, or between brokers. After the meta header the
 * wire carries the operation ID, which MessageFactory uses to pick the class, then the body: the
 * four general-purpose flags, the failure, if any, and what the subclass adds. Operation 0 is a
 * plain reply that carries no more than this. Negative operations are public: they are not bound
 * to a facility of the peer.
 */
public class AdminMessage extends MessageContainer {
	/** Type code of admin messages in the meta header. */
	public static final byte ADMIN_MESSAGE_TYPE = 65;

	/** Operation of a plain reply. */
	public static final byte REPLY = 0;

	private byte operationID;
	private byte byteFlag;
	private int integerFlag;
	private long longFlag;
	private boolean booleanFlag;
	private JMSException exception;

	public AdminMessage(byte operationID) {
		this(new MetaHeader(ADMIN_MESSAGE_TYPE), operationID);
	}

	public AdminMessage(MetaHeader metaHeader, byte operationID) {
		super(metaHeader);
		metaHeader.setAdmin(true);
		this.operationID = operationID;
	}

	public byte getOperationID() {
		return operationID;
	}

	public boolean isPublic() {
		return operationID < 0;
	}

	public JMSException getException() {
		return exception;
	}

	public void setException(JMSException exception) {
		this.exception = exception;
	}

	public byte getByteFlag() {
		return byteFlag;
	}

	public void setByteFlag(byte byteFlag) {
		this.byteFlag = byteFlag;
	}

	public int getIntegerFlag() {
		return integerFlag;
	}

	public void setIntegerFlag(int integerFlag) {
		this.integerFlag = integerFlag;
	}

	public long getLongFlag() {
		return longFlag;
	}

	public void setLongFlag(long longFlag) {
		this.longFlag = longFlag;
	}

	public boolean getBooleanFlag() {
		return booleanFlag;
	}

	public void setBooleanFlag(boolean booleanFlag) {
		this.booleanFlag = booleanFlag;
	}

	/**
	 * Whether the receiving side may handle this message on its event loop.
	 */
	public boolean isEventDrivenEnabled() {
		return false;
	}

	@Override
	public void onReconnect(JMSEntry entry) {
		if (entry instanceof JMSRequestableEntry)
			onReconnect((JMSRequestableEntry) entry);
	}

	public void onReconnect(JMSRequestableEntry entry) {
	}

	@Override
	public void writeExternal(DataOutput out) throws IOException {
		out.writeByte(operationID);
		writeBody(out);
	}

	@Override
	public void readExternal(DataInput in) throws IOException {
		operationID = in.readByte();
		readBody(in);
	}

	public void writeBody(DataOutput out) throws IOException {
		out.writeByte(byteFlag);
		out.writeInt(integerFlag);
		out.writeLong(longFlag);
		out.writeBoolean(booleanFlag);
		out.writeBoolean(exception != null);
		if (exception != null)
			ProtocolUtil.writeObject(exception, out);
	}

	public void readBody(DataInput in) throws IOException {
		byteFlag = in.readByte();
		integerFlag = in.readInt();
		longFlag = in.readLong();
		booleanFlag = in.readBoolean();
		exception = in.readBoolean() ? (JMSException) ProtocolUtil.readObject(in) : null;
	}

	@Override
	public String toString() {
		return AdminMessageConstants.getAdminMessageName(operationID) + "[" + super.toString() + "]";
	}
}
