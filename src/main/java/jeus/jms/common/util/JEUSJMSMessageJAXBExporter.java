package jeus.jms.common.util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import jeus.jms.server.message.ServerMessage;
import jeus.xml.binding.jeusDD.JmsMessageType;

/**
 * Exports messages as JmsMessageType elements; the console gathers the exports of every server
 * and writes them into one XML file, which JEUSJMSMessageJAXBImporter reads.
 */
public class JEUSJMSMessageJAXBExporter implements JMSMessageExporter {
	private static final long serialVersionUID = 1L;

	private final List<JmsMessageType> messages = new ArrayList<JmsMessageType>();

	public void exportMessages(List<ServerMessage> serverMessages) throws Exception {
		for (ServerMessage message : serverMessages)
			messages.add(message.getClientMessageCopy().exportMessage());
	}

	/**
	 * Adds the messages another exporter collected; null adds nothing.
	 */
	public void append(JMSMessageExporter other) {
		if (other instanceof JEUSJMSMessageJAXBExporter)
			messages.addAll(((JEUSJMSMessageJAXBExporter) other).messages);
	}

	public int size() {
		return messages.size();
	}

	public void writeExportingMessages(String path) throws JAXBException {
		Messages root = new Messages();
		root.messages = messages;
		Marshaller marshaller = JAXBContext.newInstance(Messages.class).createMarshaller();
		marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
		marshaller.marshal(root, new File(path));
	}

	/**
	 * Root element of the export file.
	 */
	@XmlRootElement(name = "jms-messages")
	@XmlAccessorType(XmlAccessType.FIELD)
	static class Messages {
		@XmlElement(name = "jms-message")
		List<JmsMessageType> messages = new ArrayList<JmsMessageType>();
	}
}
