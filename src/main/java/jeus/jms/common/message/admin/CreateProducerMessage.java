/*
 * Carries the destination and the producer ID the sender picks, both in the body after the
 * superclass part. The ID is kept through setProducerID, so getAssignedProducerID returns the same
 * value that writeBody sends. That value is either the one the constructor was given or the one
 * readBody read.
 */
package jeus.jms.common.message.admin;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import jeus.jms.common.message.MetaHeader;
import jeus.util.ProtocolUtil;

/**
 * Opens a producer (10) for a destination, under the ID the client chose.
 */
public class CreateProducerMessage extends AdminMessage {
	private String destination;

	public CreateProducerMessage(String destination, int producerID) {
		super((byte) 10);
		this.destination = destination;
		setProducerID(producerID);
	}

	public CreateProducerMessage(MetaHeader metaHeader) {
		super(metaHeader, (byte) 10);
	}

	public String getDestination() {
		return destination;
	}

	public int getAssignedProducerID() {
		return getProducerID();
	}

	@Override
	public void readBody(DataInput in) throws IOException {
		super.readBody(in);
		destination = ProtocolUtil.readString(in);
		setProducerID(in.readInt());
	}

	@Override
	public void writeBody(DataOutput out) throws IOException {
		super.writeBody(out);
		ProtocolUtil.writeString(destination, out);
		out.writeInt(getProducerID());
	}
}
