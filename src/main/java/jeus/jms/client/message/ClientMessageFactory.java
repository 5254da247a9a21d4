/*
 * Turns received bytes back into message objects. The instance path reads a meta header and
 * chooses admin, batch or user decoding from it, and the batch is handed this factory for its
 * members. The static helpers build a user message of the kind named by the header's type code,
 * decode a packet buffer whose header was already read, and write and read whole client messages
 * to and from a stream.
 */
package jeus.jms.client.message;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;

import jeus.io.buffer.Buffer;
import jeus.jms.common.message.BatchMessage;
import jeus.jms.common.message.BytesMessageImpl;
import jeus.jms.common.message.ClientMessage;
import jeus.jms.common.message.EmptyMessage;
import jeus.jms.common.message.FileMessageImpl;
import jeus.jms.common.message.MapMessageImpl;
import jeus.jms.common.message.MessageContainer;
import jeus.jms.common.message.MessageFactory;
import jeus.jms.common.message.MessageGroupMessageImpl;
import jeus.jms.common.message.MetaHeader;
import jeus.jms.common.message.ObjectMessageImpl;
import jeus.jms.common.message.StreamMessageImpl;
import jeus.jms.common.message.TextMessageImpl;

/**
 * Reads the messages a client receives: admin messages by their operation, batches member by
 * member, and user messages as the message kind their type code names.
 */
public class ClientMessageFactory extends MessageFactory {

	@Override
	public MessageContainer createMessage(DataInput in) throws IOException {
		// The MetaHeader constructor consumes the header from the stream, and the rest of the same
		// stream is read as the body.
		return createMessage(new MetaHeader(in), in);
	}

	private MessageContainer createMessage(MetaHeader metaHeader, DataInput in) throws IOException {
		// Admin is tested before batching, so a header that is both is read as an admin message.
		if (metaHeader.isAdminMessage())
			return createAdminMessage(metaHeader, in);
		if (metaHeader.isBatched()) {
			BatchMessage batch = new BatchMessage(metaHeader, this);
			batch.readExternal(in);
			return batch;
		}
		return createUserMessage(metaHeader, in);
	}

	/**
	 * Reads the container whose meta header was already read from the packet; the buffer holds the
	 * rest.
	 */
	public static MessageContainer createClientMessage(MetaHeader metaHeader, Buffer rawPacket) throws IOException {
		// Copies every remaining byte out of the buffer, which moves its position to the end.
		// Decoding then reads from the copy.
		byte[] data = new byte[rawPacket.remaining()];
		rawPacket.get(data);
		// A new factory is built for each call, so the batch path gets an instance to read its
		// members.
		return new ClientMessageFactory().createMessage(metaHeader, new DataInputStream(new ByteArrayInputStream(data)));
	}

	/**
	 * An empty message of the kind the meta header's type code names.
	 */
	public static ClientMessage createUserMessage(MetaHeader metaHeader) {
		// Any type code not listed, including 0, falls through to an EmptyMessage.
		switch (metaHeader.getMessageType()) {
		case 66:
			return new BytesMessageImpl(metaHeader);
		case 70:
			return new FileMessageImpl(metaHeader);
		case 77:
			return new MapMessageImpl(metaHeader);
		case 79:
			return new ObjectMessageImpl(metaHeader);
		case 83:
			return new StreamMessageImpl(metaHeader);
		case 84:
			return new TextMessageImpl(metaHeader);
		case 85:
			return new MessageGroupMessageImpl(metaHeader);
		default:
			return new EmptyMessage(metaHeader);
		}
	}

	public static ClientMessage createUserMessage(MetaHeader metaHeader, DataInput in) throws IOException {
		ClientMessage message = createUserMessage(metaHeader);
		// The kind is chosen first, then the message reads its own body from the stream.
		message.readExternal(in);
		return message;
	}

	/**
	 * Reads a whole message, header included, as written by writeClientMessage; LPQMessageSender
	 * uses the pair to keep messages in files and read them back.
	 */
	public static ClientMessage readClientMessage(DataInput in) throws IOException {
		return ClientMessage.readClientMessage(in);
	}

	public static void writeClientMessage(ClientMessage message, DataOutput out) throws IOException {
		ClientMessage.writeClientMessage(message, out);
	}
}
