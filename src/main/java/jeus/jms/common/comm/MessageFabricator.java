package jeus.jms.common.comm;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Arrays;

import jeus.io.buffer.Buffer;
import jeus.jms.client.message.ClientMessageFactory;
import jeus.jms.common.JMSRemoteEntry;
import jeus.jms.common.MessageAssembler;
import jeus.jms.common.message.FileMessageImpl;
import jeus.jms.common.message.IntermediateReceivedMessage;
import jeus.jms.common.message.MessageContainer;
import jeus.jms.common.message.MetaHeader;

/**
 * Turns received packets into messages. A packet holds a meta header and the body. A message sent
 * in parts (a file message) is put together first: its opening packet carries the message, the
 * following ones the blocks of the file, the last one flagged; until then fabricate returns null.
 * The assemblers of unfinished messages are kept by the entry or by a MessageAssembler.
 */
public abstract class MessageFabricator {
	private final MessageAssembler assemblers;
	private final JMSRemoteEntry entry;

	protected MessageFabricator(MessageAssembler assemblers) {
		this.assemblers = assemblers;
		this.entry = null;
	}

	protected MessageFabricator(JMSRemoteEntry entry) {
		this.assemblers = null;
		this.entry = entry;
	}

	protected abstract FileMessageAssembler createFileMessageAssembler();

	protected abstract MessageContainer createMessageContainer(IntermediateReceivedMessage message) throws IOException;

	public MessageContainer fabricate(Buffer data) throws IOException {
		byte[] bytes = new byte[data.remaining()];
		data.get(bytes);
		ByteArrayInputStream bin = new ByteArrayInputStream(bytes);
		MetaHeader header = new MetaHeader(new DataInputStream(bin));
		int offset = bytes.length - bin.available();
		if (!header.isPartialMessage())
			return createMessageContainer(
					new IntermediateReceivedMessage(header, Buffer.wrap(Arrays.copyOfRange(bytes, offset, bytes.length))));

		int partialID = header.getPartialID();
		synchronized (this) {
			if (header.getPartialSequence() == 0) {
				FileMessageImpl message = (FileMessageImpl) ClientMessageFactory.createUserMessage(header,
						new DataInputStream(bin));
				addAssembler(partialID, new IntermediateMessageAssembler(message, createFileMessageAssembler()));
				return null;
			}
			IntermediateMessageAssembler assembler = getAssembler(partialID);
			// the beginning of this message was lost, for example with the previous transport
			if (assembler == null)
				return null;
			assembler.append(bytes, offset, bytes.length - offset);
			if (!header.isPartialEOF())
				return null;
			removeAssembler(partialID);
			FileMessageImpl message = assembler.complete();
			message.setPartialID(MetaHeader.NOT_PARTIAL);
			return createMessageContainer(message.getReadableMessage());
		}
	}

	private IntermediateMessageAssembler getAssembler(int partialID) {
		return entry != null ? entry.getMessageAssembler(partialID) : assemblers.getMessageAssembler(partialID);
	}

	private void addAssembler(int partialID, IntermediateMessageAssembler assembler) {
		if (entry != null)
			entry.addMessageAssembler(partialID, assembler);
		else
			assemblers.addMessageAssembler(partialID, assembler);
	}

	private void removeAssembler(int partialID) {
		if (entry != null)
			entry.removeMessageAssembler(partialID);
		else
			assemblers.removeMessageAssembler(partialID);
	}
}
