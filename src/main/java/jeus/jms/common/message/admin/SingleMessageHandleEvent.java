/*
 * Adds one message ID to the handle event, written after the superclass body and the connection
 * consumer ID. The meta-header constructor leaves it null, so setMessageID or readBody has to run
 * before writeBody, which calls writeExternal on it.
 */
package jeus.jms.common.message.admin;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import jeus.jms.common.message.MessageID;
import jeus.jms.common.message.MetaHeader;

/**
 * An event about one message (48 to 52).
 */
public class SingleMessageHandleEvent extends MessageHandleEvent {
	private MessageID messageID;

	public SingleMessageHandleEvent(MetaHeader metaHeader, byte operationID) {
		super(metaHeader, operationID);
	}

	public MessageID getMessageID() {
		return messageID;
	}

	public void setMessageID(MessageID messageID) {
		this.messageID = messageID;
	}

	@Override
	public void readBody(DataInput in) throws IOException {
		super.readBody(in);
		messageID = new MessageID(in);
	}

	@Override
	public void writeBody(DataOutput out) throws IOException {
		super.writeBody(out);
		messageID.writeExternal(out);
	}

	@Override
	public String toString() {
		return super.toString() + "{" + messageID + "}";
	}
}
