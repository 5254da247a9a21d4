/*
 * Carries the name of the subscription to remove as one string after the superclass body. The
 * name-taking constructor sets it; the meta-header constructor leaves it null until readBody reads
 * it.
 */
package jeus.jms.common.message.admin;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import jeus.jms.common.message.MetaHeader;
import jeus.util.ProtocolUtil;

/**
 * Removes a durable subscription by name (7).
 */
public class UnsubscribeMessage extends AdminMessage {
	private String durableName;

	public UnsubscribeMessage(String durableName) {
		super((byte) 7);
		this.durableName = durableName;
	}

	public UnsubscribeMessage(MetaHeader metaHeader) {
		super(metaHeader, (byte) 7);
	}

	public String getDurableName() {
		return durableName;
	}

	@Override
	public void readBody(DataInput in) throws IOException {
		super.readBody(in);
		durableName = ProtocolUtil.readString(in);
	}

	@Override
	public void writeBody(DataOutput out) throws IOException {
		super.writeBody(out);
		ProtocolUtil.writeString(durableName, out);
	}
}
