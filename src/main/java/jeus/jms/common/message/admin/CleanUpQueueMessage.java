/*
 * Names the queue to clear. The only constructor takes a meta header, so the name is set only by
 * readBody, which reads the single string writeBody writes after the superclass body.
 */
package jeus.jms.common.message.admin;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import jeus.jms.common.message.MetaHeader;
import jeus.util.ProtocolUtil;

/**
 * Removes every message of a queue (-2).
 */
public class CleanUpQueueMessage extends AdminMessage {
	private String queueName;

	public CleanUpQueueMessage(MetaHeader metaHeader) {
		super(metaHeader, (byte) -2);
	}

	public String getQueueName() {
		return queueName;
	}

	@Override
	public void readBody(DataInput in) throws IOException {
		super.readBody(in);
		queueName = ProtocolUtil.readString(in);
	}

	@Override
	public void writeBody(DataOutput out) throws IOException {
		super.writeBody(out);
		ProtocolUtil.writeString(queueName, out);
	}
}
