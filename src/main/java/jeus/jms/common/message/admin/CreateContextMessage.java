/*
 * Admin message with opcode 15 that carries a client ID, user name, password and acknowledge mode.
 * Setters fill it on the sending side, and the body is written or read as three strings followed
 * by an int.
 */
package jeus.jms.common.message.admin;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import jeus.jms.common.message.MetaHeader;
import jeus.util.ProtocolUtil;

public class CreateContextMessage extends AdminMessage {

	private String clientID;
	private String userName;
	private String password;
	private int ackMode;
	
	public CreateContextMessage() {
		super((byte) 15);
	}
	
	/**
	 * Built from a meta header, all fields stay null or zero until readBody fills them.
	 */
	public CreateContextMessage(MetaHeader metaHeader) {
		super(metaHeader, (byte) 15);
	}

	public void setClientID(String clientID) {
		this.clientID = clientID;
	}

	public String getClientID() {
		return clientID;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getUserName() {
		return userName;
	}

	public String getPassword() {
		return password;
	}

	public void setAckMode(int ackMode) {
		this.ackMode = ackMode;
	}

	public int getAckMode() {
		return ackMode;
	}
	
	@Override
	public void readBody(DataInput in) throws IOException {
		super.readBody(in);
		// Strings are read in the same order writeBody writes them (client ID, user name,
		// password, then ack mode); changing one side alone shifts every later field.
		clientID = ProtocolUtil.readString(in);
		userName = ProtocolUtil.readString(in);
		password = ProtocolUtil.readString(in);
		ackMode = in.readInt();
	}
	
	@Override
	public void writeBody(DataOutput out) throws IOException {
		super.writeBody(out);
		ProtocolUtil.writeString(clientID, out);
		ProtocolUtil.writeString(userName, out);
		ProtocolUtil.writeString(password, out);
		out.writeInt(ackMode);
	}
	
	
}
