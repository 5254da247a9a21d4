package jeus.jms.server.comm;

import java.io.DataInputStream;
import java.io.IOException;

import jeus.io.buffer.Buffer;
import jeus.io.buffer.BufferInputStream;
import jeus.jms.common.comm.FileMessageAssembler;
import jeus.jms.common.comm.MessageFabricator;
import jeus.jms.common.message.IntermediateReceivedMessage;
import jeus.jms.common.message.MessageContainer;
import jeus.jms.common.message.MessageFactory;
import jeus.jms.common.message.MetaHeader;
import jeus.jms.server.JMSRemoteClientEntry;
import jeus.jms.server.message.ServerMessage;

/**
 * Server-side fabricator: a received packet becomes an admin message, or a server message that
 * keeps the packet as its content. File messages are stored on the server side.
 */
public class ServerMessageFabricator extends MessageFabricator {

	public ServerMessageFabricator(JMSRemoteClientEntry entry) {
		super(entry);
	}

	@Override
	protected FileMessageAssembler createFileMessageAssembler() {
		return new FileMessageAssembler(true);
	}

	@Override
	protected MessageContainer createMessageContainer(IntermediateReceivedMessage message) throws IOException {
		MetaHeader metaHeader = message.getMetaHeader();
		Buffer packet = message.getRawPacket();
		if (metaHeader.isAdminMessage()) {
			return MessageFactory.createAdminMessage(metaHeader, new DataInputStream(new BufferInputStream(packet)));
		}
		return new ServerMessage(metaHeader, packet);
	}
}
