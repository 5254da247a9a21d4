/*
 * Client-side MessageFabricator that builds its file message assembler with the flag false and
 * turns each intermediate received message into a client message container.
 */
package jeus.jms.common.message;

import java.io.IOException;

import jeus.jms.client.message.ClientMessageFactory;
import jeus.jms.common.JMSRemoteEntry;
import jeus.jms.common.MessageAssembler;
import jeus.jms.common.comm.FileMessageAssembler;
import jeus.jms.common.comm.MessageFabricator;

public class ClientMessageFabricator extends MessageFabricator {

	public ClientMessageFabricator(MessageAssembler assemblers) {
		super(assemblers);
	}

	public ClientMessageFabricator(JMSRemoteEntry entry) {
		super(entry);
	}

	@Override
    protected FileMessageAssembler createFileMessageAssembler() {
		return new FileMessageAssembler(false);
	}

	@Override
    protected MessageContainer createMessageContainer(IntermediateReceivedMessage message) throws IOException {
		 // ClientMessageFactory builds the container from both the meta header and the raw packet;
		 // no other part of the received message is used.
		 return ClientMessageFactory.createClientMessage(message.getMetaHeader(), message.getRawPacket());
	}

}
