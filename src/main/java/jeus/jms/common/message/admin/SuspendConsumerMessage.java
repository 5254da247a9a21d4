/*
 * Admin message naming a destination and a consumer, with the opcode supplied by the caller rather
 * than fixed in this class. The consumer ID is stored through the superclass, while only the
 * destination name is written to and read from this body.
 */
package jeus.jms.common.message.admin;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import jeus.jms.common.message.MetaHeader;
import jeus.util.ProtocolUtil;

public class SuspendConsumerMessage extends AdminMessage {
	private String destinationName;

	public SuspendConsumerMessage(byte opcode, String destinationName, int consumerID) {
		super(opcode);
		this.destinationName = destinationName;
		setConsumerID(consumerID);
	}
	
	public SuspendConsumerMessage(MetaHeader metaHeader, byte opcode) {
		super(metaHeader, opcode);
	}

	public String getDestinationName() {
		return destinationName;
	}
	
	@Override
	public void readBody(DataInput in) throws IOException {
		super.readBody(in);
		this.destinationName = ProtocolUtil.readString(in);
	}

	@Override
	public void writeBody(DataOutput out) throws IOException {
		super.writeBody(out);
		ProtocolUtil.writeString(destinationName, out);
	}
	
	@Override
	public String toString() {
		// Rendered as {destination@consumerID}, for example {Q1@7}.
		return super.toString() + "{" + destinationName +"@" + getConsumerID() + "}";
	}
}
