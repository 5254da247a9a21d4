package jeus.jms.common.message.admin;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import jeus.jms.common.message.MetaHeader;
import jeus.util.ProtocolUtil;

/**
 * The handshake of an entry. The client asks (13) with the entry ID it had before (-1 for a new
 * one), its UUID and, in the long flag, its version; the boolean flag asks for XA recovery. The
 * broker answers (16) with the entry ID it gives, its broker ID and name, its version in the long
 * flag and, for older clients, whether the entry was recovered in the boolean flag.
 */
public class CreateEntryMessage extends AdminMessage {
	private String brokerName;
	private long requestID;
	private String uuid;

	public CreateEntryMessage(byte operationID, String brokerName, long requestID, String uuid) {
		super(operationID);
		this.brokerName = brokerName;
		this.requestID = requestID;
		this.uuid = uuid;
	}

	public CreateEntryMessage(MetaHeader metaHeader, byte operationID) {
		super(metaHeader, operationID);
	}

	public String getBrokerName() {
		return brokerName;
	}

	public long getRequestID() {
		return requestID;
	}

	public String getUUID() {
		return uuid;
	}

	@Override
	public void readBody(DataInput in) throws IOException {
		super.readBody(in);
		brokerName = ProtocolUtil.readString(in);
		requestID = in.readLong();
		uuid = ProtocolUtil.readString(in);
	}

	@Override
	public void writeBody(DataOutput out) throws IOException {
		super.writeBody(out);
		ProtocolUtil.writeString(brokerName, out);
		out.writeLong(requestID);
		ProtocolUtil.writeString(uuid, out);
	}
}
