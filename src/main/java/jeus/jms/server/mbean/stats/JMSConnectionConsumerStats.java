package jeus.jms.server.mbean.stats;

import javax.management.j2ee.statistics.Stats;

/**
 * Statistics of the connection consumers of a connection.
 */
public interface JMSConnectionConsumerStats extends Stats {
	javax.management.j2ee.statistics.JMSConsumerStats[] getConnectionConsumers();
}
