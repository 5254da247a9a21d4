/*
 * A temporary topic built with type code 116. The connection constructor takes its IDs from that
 * live connection. The other constructor takes the IDs directly and holds no connection, so
 * delete() and consumerClosed() do nothing for it.
 */
package jeus.jms.common.destination;

import javax.jms.TemporaryTopic;

import jeus.jms.client.facility.connection.JeusConnection;

/**
 * A temporary topic.
 */
public class JeusTemporaryTopic extends TemporaryDestination implements TemporaryTopic {
	private static final long serialVersionUID = 1L;

	public JeusTemporaryTopic(String brokerName, String name, JeusConnection connection) {
		super((byte) 116, brokerName, name, connection);
	}

	public JeusTemporaryTopic(String brokerName, String name, long temporaryID, int temporaryConnectionID) {
		super((byte) 116, brokerName, name, temporaryID, temporaryConnectionID);
	}

	public String getTopicName() {
		return getLocalName();
	}
}
