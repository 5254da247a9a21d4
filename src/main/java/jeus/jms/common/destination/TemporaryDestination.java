package jeus.jms.common.destination;

import javax.jms.JMSException;
import javax.naming.Reference;

import jeus.jms.client.facility.connection.JeusConnection;
import jeus.jms.client.facility.consumer.JeusLocalMessageConsumer;

/**
 * A temporary queue or topic. It carries the entry and connection IDs of the connection that
 * created it, so the broker can route its messages back there; on the creating side it also holds
 * that connection, which keeps its consumers.
 */
public abstract class TemporaryDestination extends JeusDestination {
	private static final long serialVersionUID = 1L;

	private transient JeusConnection connection;

	protected TemporaryDestination(byte type, String brokerName, String name, JeusConnection connection) {
		this(type, brokerName, name, connection.getEntryID(), connection.getConnectionID());
		this.connection = connection;
	}

	protected TemporaryDestination(byte type, String brokerName, String name, long temporaryID,
			int temporaryConnectionID) {
		super(type, brokerName, name);
		setTemporaryID(temporaryID);
		setTemporaryConnctionID(temporaryConnectionID);
	}

	public void delete() throws JMSException {
		if (connection != null)
			connection.removeTemporaryDestination(this);
	}

	/**
	 * Tells the owning connection that a consumer of this destination closed.
	 */
	public void consumerClosed(JeusLocalMessageConsumer consumer) {
		if (connection != null)
			connection.consumerClosed(this, consumer);
	}

	@Override
	protected Reference createReference() {
		return new Reference(getClass().getName(), DestinationOF.class.getName(), null);
	}
}
