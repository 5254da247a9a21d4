package jeus.jms.server;

import javax.jms.JMSException;
import javax.management.InstanceAlreadyExistsException;

import jeus.jms.common.message.MessageContainer;
import jeus.jms.common.message.MetaHeader;
import jeus.jms.common.util.JMSExceptionFactory;
import jeus.jms.common.util.MessageHandler;
import jeus.jms.common.util.log.JeusMessage_JMS;
import jeus.jms.server.manager.SubscriptionManager;
import jeus.jms.server.mbean.JMSConnectionConsumerResource;
import jeus.jms.server.mbean.JMSConnectionResource;

/**
 * JMSConnectionConsumer is a connection consumer which wraps a
 * SubscriptionManager and sends its messages to the client through the
 * parent {@link jeus.jms.server.JMSConnection}.
 * 
 * @see jeus.jms.server.JMSConnection
 * @see jeus.jms.server.JMSSession
 * @see jeus.jms.server.manager.SubscriptionManager
 */
public class JMSConnectionConsumer extends AbstractConsumer implements
		MessageHandler {

	/**
	 * Wrapped connection reference.
	 */
	private final JMSConnection connection;

	/**
	 * Create JMSConnectionConsumer with given subscription manager.
	 * 
	 * @param subscriptionManager
	 *            master subscription manager
	 * @param connection
	 *            parent connection
	 * @param connectionID
	 *            id that is allocated by connect request
	 * @param consumerID
	 *            id that is allocated to this consumer
	 */
	public JMSConnectionConsumer(SubscriptionManager subscriptionManager,
			JMSConnection connection, long entryID, int connectionID, int consumerID) {
		super(subscriptionManager, entryID, connectionID, consumerID);
		
		this.connection = connection;
		// The name extends the connection name, for example the connection name followed by ".C7"
		// for consumer 7.
		this.consumerName = connection + ".C" + consumerID;
	}

	public void closeConsumer() {
		// The consumer is shut down before it is unmapped from the connection, which also
		// decreases the connection's consumer count.
		shutdown();
		connection.consumerRemoved(consumerID);
	}

	void registerMBean() throws JMSException {
		JMSConnectionResource connectionMBean = connection.getMbeanObject();

		// There is no connection MBean when facility MBeans are off. The consumer then gets
		// standalone stats named after its destination.
		if (connectionMBean != null) {
			try {
				mbean = JMSConnectionConsumerResource.createMBean(consumerName,
						connectionMBean, this);
				stats = mbean.getStatsHolder();
			} catch (InstanceAlreadyExistsException e) {
				throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._5, this,
						11);
			}
		} else {
			stats = JMSConnectionConsumerResource.createStats(consumerName,
					getSubscriptionManager().getDestinationName());
		}
	}

	void destroyMBean() {
		// The stats are detached from the connection before the inherited teardown.
		connection.removeJMSConsumerStats(stats);

		super.destroyMBean();
	}

	public void sendData(MessageContainer message) throws JMSException {
		// Target 23 and the consumer ID mark the message for this consumer. The connection then
		// adds its own ID.
		message.setTargetID(MetaHeader.CONNECTION_CONSUMER);
		message.setConsumerID(consumerID);

		connection.sendMessage(message);
	}
}
