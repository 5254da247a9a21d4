/*
 * Extends the handle event with a list of message IDs, taken either from the messages given to the
 * list constructor or from the wire. After the superclass body they travel as a count followed by
 * each ID in list order. A receiver therefore sees them in the sender's order and can walk them
 * forwards or backwards with the two iterators.
 */
package jeus.jms.common.message.admin;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import jeus.jms.common.message.MessageID;
import jeus.jms.common.message.MetaHeader;
import jeus.jms.common.message.UserMessage;

/**
 * An event about several messages (64 to 68), named by their IDs in delivery order.
 */
public class MultipleMessageHandleEvent extends MessageHandleEvent {
	/**
	 * Starts empty, so an event built from a meta header holds no IDs until readBody replaces the
	 * list.
	 */
	private List<MessageID> messageIDs = new ArrayList<MessageID>();

	public MultipleMessageHandleEvent(MetaHeader metaHeader, byte operationID) {
		super(metaHeader, operationID);
	}

	public MultipleMessageHandleEvent(byte operationID, MetaHeader metaHeader, List<? extends UserMessage> messages) {
		super(metaHeader, operationID);
		for (UserMessage message : messages)
			messageIDs.add(message.getMessageID());
	}

	public List<MessageID> getMessageIDs() {
		return messageIDs;
	}

	public Iterator<MessageID> getMessageIterator() {
		return messageIDs.iterator();
	}

	/**
	 * Positioned after the last ID, to walk the IDs backwards.
	 */
	public ListIterator<MessageID> getInverseMessageIterator() {
		return messageIDs.listIterator(messageIDs.size());
	}

	@Override
	public void readBody(DataInput in) throws IOException {
		super.readBody(in);
		int size = in.readInt();
		// The list is replaced rather than appended to, so reading into an instance that already
		// held IDs keeps none of the old ones.
		messageIDs = new ArrayList<MessageID>(size);
		for (int i = 0; i < size; i++)
			messageIDs.add(new MessageID(in));
	}

	@Override
	public void writeBody(DataOutput out) throws IOException {
		super.writeBody(out);
		out.writeInt(messageIDs.size());
		for (MessageID id : messageIDs)
			id.writeExternal(out);
	}

	@Override
	public String toString() {
		return super.toString() + messageIDs;
	}
}
