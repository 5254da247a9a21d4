/*
 * Carries both the browse request and its reply in one object. The queue-based constructor fills
 * the queue name, selector and starting message ID and targets the session. The meta-header
 * constructor leaves every field empty for readBody to fill. writeBody and readBody share one
 * field order after the superclass body: queue name, selector, message ID, then a count and that
 * many IDs.
 */
package jeus.jms.common.message.admin;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jeus.jms.common.destination.JeusQueue;
import jeus.jms.common.message.MetaHeader;
import jeus.util.ProtocolUtil;

/**
 * A queue browser asks for the IDs of the messages of a queue that match its selector, after the
 * given message ID (22); the reply carries them.
 */
public class BrowseQueueMessage extends AdminMessage {
	private String queueName;
	private String selector;
	private String messageID;
	/**
	 * Only setMessages or readBody fill this; the queue-based constructor leaves it null.
	 */
	private List<String> messages;

	public BrowseQueueMessage(JeusQueue queue, String selector, String messageID) {
		super((byte) 22);
		this.queueName = queue.getName();
		this.selector = selector;
		this.messageID = messageID;
		setTargetID(MetaHeader.SESSION);
	}

	public BrowseQueueMessage(MetaHeader metaHeader) {
		super(metaHeader, (byte) 22);
	}

	public String getQueueName() {
		return queueName;
	}

	public String getSelector() {
		return selector;
	}

	public String getMessageID() {
		return messageID;
	}

	public List<String> getMessages() {
		return messages;
	}

	public void setMessages(List<String> messages) {
		this.messages = messages;
	}

	@Override
	public void readBody(DataInput in) throws IOException {
		super.readBody(in);
		queueName = ProtocolUtil.readString(in);
		selector = ProtocolUtil.readString(in);
		messageID = ProtocolUtil.readString(in);
		int size = in.readInt();
		// Any negative count rebuilds a null list and the loop below does not run; a count of 0
		// gives an empty list, so null and empty stay distinct across the wire.
		messages = size < 0 ? null : new ArrayList<String>(size);
		for (int i = 0; i < size; i++)
			messages.add(ProtocolUtil.readString(in));
	}

	@Override
	public void writeBody(DataOutput out) throws IOException {
		super.writeBody(out);
		ProtocolUtil.writeString(queueName, out);
		ProtocolUtil.writeString(selector, out);
		ProtocolUtil.writeString(messageID, out);
		// -1 stands for a null list, which the reader turns back into null.
		out.writeInt(messages == null ? -1 : messages.size());
		if (messages != null) {
			for (String id : messages)
				ProtocolUtil.writeString(id, out);
		}
	}
}
