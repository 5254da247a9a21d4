/*
 * Carries one string, the client ID, after the superclass body. The sending constructor sets it;
 * the meta-header constructor leaves it null until readBody fills it.
 */
package jeus.jms.common.message.admin;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import jeus.jms.common.message.MetaHeader;
import jeus.util.ProtocolUtil;

/**
 * Sets the client ID of a connection (24).
 */
public class SetClientIDMessage extends AdminMessage {
	private String clientID;

	public SetClientIDMessage(String clientID) {
		super((byte) 24);
		this.clientID = clientID;
	}

	public SetClientIDMessage(MetaHeader metaHeader) {
		super(metaHeader, (byte) 24);
	}

	public String getClientID() {
		return clientID;
	}

	@Override
	public void readBody(DataInput in) throws IOException {
		super.readBody(in);
		clientID = ProtocolUtil.readString(in);
	}

	@Override
	public void writeBody(DataOutput out) throws IOException {
		super.writeBody(out);
		ProtocolUtil.writeString(clientID, out);
	}
}
