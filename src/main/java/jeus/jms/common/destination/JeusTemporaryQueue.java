/*
 * A temporary queue built with type code 113. The connection constructor takes its IDs from that
 * live connection. The other constructor takes the IDs directly and holds no connection, so
 * delete() and consumerClosed() do nothing for it.
 */
package jeus.jms.common.destination;

import javax.jms.TemporaryQueue;

import jeus.jms.client.facility.connection.JeusConnection;

/**
 * A temporary queue.
 */
public class JeusTemporaryQueue extends TemporaryDestination implements TemporaryQueue {
	private static final long serialVersionUID = 1L;

	public JeusTemporaryQueue(String brokerName, String name, JeusConnection connection) {
		super((byte) 113, brokerName, name, connection);
	}

	public JeusTemporaryQueue(String brokerName, String name, long temporaryID, int temporaryConnectionID) {
		super((byte) 113, brokerName, name, temporaryID, temporaryConnectionID);
	}

	public String getQueueName() {
		return getLocalName();
	}
}
