/*
 * Reads the jms-messages XML file the exporter writes and rebuilds each stored element as a server
 * message for a destination. readImportingMessages must run first; until then the list is empty,
 * so size gives 0 and importMessages returns an empty list. For each element, typeOf finds the
 * message type whose catalogue name equals the JMS type in the element's header. A user message of
 * that type is then built and filled by importMessage against the manager's destination.
 */
package jeus.jms.common.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.jms.JMSException;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

import jeus.jms.client.message.ClientMessageFactory;
import jeus.jms.common.message.ClientMessage;
import jeus.jms.common.message.MessageInfo;
import jeus.jms.common.message.MetaHeader;
import jeus.jms.common.util.log.JeusMessage_JMS;
import jeus.jms.server.manager.DestinationManager;
import jeus.jms.server.message.ServerMessage;
import jeus.xml.binding.jeusDD.JmsMessageType;

/**
 * Reads an export file on the console side and, at the destination, rebuilds each message as the
 * kind of message it was exported from.
 */
public class JEUSJMSMessageJAXBImporter implements JMSMessageImporter {
	private static final long serialVersionUID = 1L;
	/**
	 * Candidate message types, tried in this order; the first one whose name matches is used.
	 */
	private static final byte[] TYPES = { 66, 70, 77, 79, 83, 84, 85 };

	private final String path;
	private List<JmsMessageType> messages = new ArrayList<JmsMessageType>();

	public JEUSJMSMessageJAXBImporter(String path) {
		this.path = path;
	}

	public void readImportingMessages() throws IOException, JAXBException {
		try (InputStream in = new FileInputStream(path)) {
			JEUSJMSMessageJAXBExporter.Messages root = (JEUSJMSMessageJAXBExporter.Messages) JAXBContext
					.newInstance(JEUSJMSMessageJAXBExporter.Messages.class).createUnmarshaller().unmarshal(in);
			// Replaces the list, so a second read discards what the first one loaded.
			messages = root.messages;
		}
	}

	public int size() {
		return messages.size();
	}

	public List<ServerMessage> importMessages(DestinationManager manager, boolean overwrite) throws JMSException {
		List<ServerMessage> imported = new ArrayList<ServerMessage>();
		for (JmsMessageType exported : messages) {
			ClientMessage message = ClientMessageFactory.createUserMessage(new MetaHeader(typeOf(exported)));
			message.importMessage(exported, manager.getDestination(), overwrite);
			imported.add(new ServerMessage(message));
		}
		return imported;
	}

	private static byte typeOf(JmsMessageType exported) throws JMSException {
		// Without a header the name is null, which no type name equals, so the loop finds nothing
		// and the call throws.
		String name = exported.isSetHeader() ? exported.getHeader().getJmsType() : null;
		for (byte type : TYPES) {
			if (MessageInfo.getMessageType(type).equals(name))
				return type;
		}
		// A single unmatched element fails the whole import, and the messages already built for
		// earlier elements are dropped.
		throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._2244);
	}
}
