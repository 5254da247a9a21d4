package jeus.jms.common.message.admin;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import jeus.jms.common.message.MetaHeader;
import jeus.util.ProtocolUtil;

/**
 * Opens a connection (8) with a client ID and credentials. A recovered request names the
 * connection ID it had before; the reply carries the ID the broker gave.
 */
public class CreateConnectionMessage extends AdminMessage {
	private String clientID;
	private boolean fixedClientID;
	private String userName;
	private String password;

	public CreateConnectionMessage() {
		super((byte) 8);
	}

	public CreateConnectionMessage(MetaHeader metaHeader) {
		super(metaHeader, (byte) 8);
	}

	public String getClientID() {
		return clientID;
	}

	public void setClientID(String clientID) {
		this.clientID = clientID;
	}

	public boolean isFixedClientID() {
		return fixedClientID;
	}

	public void setFixedClientID(boolean fixedClientID) {
		this.fixedClientID = fixedClientID;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setAllocatedConnectionID(int connectionID) {
		setConnectionID(connectionID);
	}

	@Override
	public void readBody(DataInput in) throws IOException {
		super.readBody(in);
		clientID = ProtocolUtil.readString(in);
		fixedClientID = in.readBoolean();
		userName = ProtocolUtil.readString(in);
		password = ProtocolUtil.readString(in);
		// the connection ID goes in the body too: the entry target of a first request does not
		// carry it in the meta header
		setConnectionID(in.readInt());
	}

	@Override
	public void writeBody(DataOutput out) throws IOException {
		super.writeBody(out);
		ProtocolUtil.writeString(clientID, out);
		out.writeBoolean(fixedClientID);
		ProtocolUtil.writeString(userName, out);
		ProtocolUtil.writeString(password, out);
		out.writeInt(getConnectionID());
	}
}
