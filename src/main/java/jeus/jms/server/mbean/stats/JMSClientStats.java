package jeus.jms.server.mbean.stats;

import javax.management.j2ee.statistics.CountStatistic;
import javax.management.j2ee.statistics.Stats;

/**
 * Statistics of a client entry and its connections.
 */
public interface JMSClientStats extends Stats {
	String getRemoteAddress();

	JMSConnectionStatsImpl[] getConnections();

	CountStatistic getConnectionCount();
}
