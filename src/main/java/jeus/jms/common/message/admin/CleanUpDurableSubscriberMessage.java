/*
 * Names the durable subscription to clear by client ID and subscription name. The only constructor
 * takes a meta header, and the two fields are filled solely by readBody. After the superclass body
 * they travel as two strings, client ID first, in the same order for reading and writing.
 */
package jeus.jms.common.message.admin;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import jeus.jms.common.message.MetaHeader;
import jeus.util.ProtocolUtil;

/**
 * Removes every message of a durable subscription, named by client ID and subscription name
 * (-3).
 */
public class CleanUpDurableSubscriberMessage extends AdminMessage {
	private String clientID;
	private String durableName;

	public CleanUpDurableSubscriberMessage(MetaHeader metaHeader) {
		super(metaHeader, (byte) -3);
	}

	public String getClientID() {
		return clientID;
	}

	public String getDurableName() {
		return durableName;
	}

	@Override
	public void readBody(DataInput in) throws IOException {
		super.readBody(in);
		clientID = ProtocolUtil.readString(in);
		durableName = ProtocolUtil.readString(in);
	}

	@Override
	public void writeBody(DataOutput out) throws IOException {
		super.writeBody(out);
		ProtocolUtil.writeString(clientID, out);
		ProtocolUtil.writeString(durableName, out);
	}
}
