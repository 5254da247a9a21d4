/*
 * Admin message with opcode 23 for browsing a queue: it carries a queue name, a selector, a
 * message ID and a slot for one ClientMessage set through setMessage. The outgoing constructor
 * takes the name from the JeusQueue and targets the session, while readBody and writeBody move the
 * three strings and then the message in the same order.
 */
package jeus.jms.common.message.admin;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import jeus.jms.client.message.ClientMessageFactory;
import jeus.jms.common.destination.JeusQueue;
import jeus.jms.common.message.ClientMessage;
import jeus.jms.common.message.MetaHeader;
import jeus.util.ProtocolUtil;

public class MessageBrowseMessage extends AdminMessage {
	private String queueName;
	private String selector;
	private String messageID;
	private ClientMessage message;
	
	public MessageBrowseMessage(JeusQueue queue, String selector, String messageID) {
		super((byte) 23);
		this.selector = selector;
		// Only the queue's name is kept, so the queue argument must be non-null here.
		this.queueName = queue.getName();
		this.messageID = messageID;
		setTargetID(MetaHeader.SESSION);
	}

	public MessageBrowseMessage(MetaHeader metaHeader) {
		super(metaHeader, (byte) 23);
	}

	public String getSelector() {
		return selector;
	}
	
	public String getQueueName() {
		return queueName;
	}
	
	public String getMessageID() {
		return messageID;
	}
	
	public void setMessage(ClientMessage message) {
		this.message = message;
	}

	public ClientMessage getMessage() {
		return message;
	}

	@Override
	public void readBody(DataInput in) throws IOException {
		super.readBody(in);
		queueName = ProtocolUtil.readString(in);
		selector = ProtocolUtil.readString(in);
		messageID = ProtocolUtil.readString(in);
		message = ClientMessageFactory.readClientMessage(in);
	}

	@Override
	public void writeBody(DataOutput out) throws IOException {
		super.writeBody(out);
		ProtocolUtil.writeString(queueName, out);
		ProtocolUtil.writeString(selector, out);
		ProtocolUtil.writeString(messageID, out);
		ClientMessageFactory.writeClientMessage(message, out);
	}

	@Override
	public String toString() {
		// The message and message ID are shown in braces after the superclass text, separated by
		// ::.
		return super.toString() + " {" + message + "}::{" + messageID + "}";
	}
}
