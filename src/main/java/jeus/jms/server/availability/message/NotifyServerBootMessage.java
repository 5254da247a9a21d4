/*
 * Admin message a server sends when it boots, carrying its name, its connection factory
 * configuration and a flag marking the message as a request. writeBody puts these fields on the
 * wire and readBody restores them.
 */
package jeus.jms.server.availability.message;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import jeus.jms.common.message.MetaHeader;
import jeus.jms.common.message.admin.AdminMessage;
import jeus.jms.server.cluster.config.ConnectionFactoryConfig;
import jeus.util.ProtocolUtil;

public class NotifyServerBootMessage extends AdminMessage {
	private String senderServerName;
	
	private boolean request;
	
	private ConnectionFactoryConfig config;
	
	public NotifyServerBootMessage(String senderServerName, ConnectionFactoryConfig config, boolean request) {
		// Type code -21 identifies this message kind; the receiving constructor passes the same
		// code.
		super((byte) -21);
		
		this.senderServerName = senderServerName;
		this.config = config;
		this.request = request;
	}

	/**
	 * Builds an empty message from a received header; its fields stay null or false until readBody
	 * runs.
	 */
	public NotifyServerBootMessage(MetaHeader metaHeader) {
		super(metaHeader, (byte) -21);
	}
	
	public String getSenderServerName() {
		return senderServerName;
	}
	
	public ConnectionFactoryConfig getConfig() {
		return config;
	}
	
	public boolean isRequest() {
		return request;
	}
	
	public void readBody(DataInput in) throws IOException {
		super.readBody(in);
		senderServerName = ProtocolUtil.readString(in);
		config = (ConnectionFactoryConfig) ProtocolUtil.readObject(in);
		request = in.readBoolean();
	}
	
	/**
	 * Writes the fields in the exact order readBody reads them, so both methods must change
	 * together.
	 */
	public void writeBody(DataOutput out) throws IOException {
		super.writeBody(out);
		ProtocolUtil.writeString(senderServerName, out);
		ProtocolUtil.writeObject(config, out);
		out.writeBoolean(request);
	}
}
