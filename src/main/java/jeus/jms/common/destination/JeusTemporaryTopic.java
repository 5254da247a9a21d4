package jeus.jms.common.destination;

import javax.jms.JMSException;
import javax.jms.TemporaryTopic;

import jeus.jms.client.facility.connection.JeusConnection;
import jeus.jms.client.facility.consumer.JeusLocalMessageConsumer;

/**
 * A temporary topic. It carries the entry and connection IDs of its creator, so the broker can
 * route its messages back to that connection; the creating side also holds the connection itself.
 */
public class JeusTemporaryTopic extends JeusTopic implements TemporaryTopic, TemporaryDestination {
	private static final long serialVersionUID = 1L;

	private transient JeusConnection connection;

	public JeusTemporaryTopic(String brokerName, String name, JeusConnection connection) {
		this(brokerName, name, connection.getEntryID(), connection.getConnectionID());
		this.connection = connection;
	}

	public JeusTemporaryTopic(String brokerName, String name, long temporaryID, int temporaryConnectionID) {
		super((byte) 116, brokerName, name);
		setTemporaryID(temporaryID);
		setTemporaryConnctionID(temporaryConnectionID);
	}

	public void delete() throws JMSException {
		if (connection != null)
			connection.removeTemporaryDestination(this);
	}

	public void consumerClosed(JeusLocalMessageConsumer consumer) {
		if (connection != null)
			connection.consumerClosed(this, consumer);
	}
}
