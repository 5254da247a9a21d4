package jeus.jms.common.message.admin;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import jeus.jms.common.message.MetaHeader;

/**
 * <code>AsyncMessageRequestMessage</code> class is provided 
 * to enable or disable asynchronous connection service on JMS server. 
 * 
 */
public class AsyncMessageRequestMessage extends NotifyOpcodeAdminMessage {
	private boolean enable;
	
	/** 
	 * Constructs a message for creating asynchronous default connection service or
	 * for destroying asynchronous default connection.
	 * @param enable <code>true</code> if asynchronous default connection service is required
	 */
	public AsyncMessageRequestMessage(boolean enable) {
		// Both constructors use opcode 33; keep them equal.
		super((byte) 33);
		this.enable = enable;
	}

	/**
	 * Creates message from meta header.
	 * @param metaHeader meta header
	 */
	public AsyncMessageRequestMessage(MetaHeader metaHeader) {
		// The enable flag stays false until readBody reads it from the stream.
		super(metaHeader, (byte) 33);
	}

	/**
	 * Returns <code>true</code> if this message requests to enable asynchronous default connection service.
	 * @return <code>true</code> if this message requests to enable asynchronous default connection service  
	 */
	public boolean isEnable() {
		return enable;
	}
	
	/**
	 * Reads asynchronous enable message from the given data input.
	 * @param in data input
	 * @throws IOException if a communication error occurs
	 */
	@Override
	public void readBody(DataInput in) throws IOException {
		super.readBody(in);
		// The flag is read after the parent body, in the same order writeBody writes it.
		enable = in.readBoolean();
	}

	/**
	 * Writes asynchronous enable message to the given data output.
	 * @param out data output
	 * @throws IOException if a communication error occurs
	 */
	@Override
	public void writeBody(DataOutput out) throws IOException {
		super.writeBody(out);
		out.writeBoolean(enable);
	}
	
	@Override
    public boolean isEventDrivenEnabled() {
		// Event-driven handling follows the request flag, so a disable request also reports it as
		// off.
		return enable;
	}
}
