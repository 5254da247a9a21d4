/*
 * Serializable snapshot of one connection's statistics, built by
 * JMSConnectionStatsHolder.toValueObject. Looks counters up in the inherited statistic map by
 * name, and keeps session and connection-consumer snapshots in synchronized lists.
 */
package jeus.jms.server.mbean.stats;

import java.util.Collections;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

import javax.management.j2ee.statistics.Statistic;
import javax.management.j2ee.statistics.Stats;

import jeus.management.j2ee.statistics.CountStatisticImpl;

public class JMSConnectionStatsImpl extends JMSBaseFacilityStatsImpl
		implements JMSConnectionStats, JMSConnectionConsumerStats {
	private static final long serialVersionUID = 2068678266253210518L;
	private List<Stats> sessionStats;
	private List<Stats> connectionConsumerStats;
	private static final JMSSessionStats[] emptyJMSSessionStats = new JMSSessionStats[0];
	private static final JMSConsumerStats[] emptyJMSConnectionConsumerStats = new JMSConsumerStats[0];

	/**
	 * These key strings must match the names the holder registers, or the getters find nothing.
	 */
	public String transactedSessionCount = "TransactedSessionCount";
	public String sessionCount = "SessionCount";
	public String connectionConsumerCount = "ConnectionConsumerCount";

	public JMSConnectionStatsImpl() {
		sessionStats = Collections.synchronizedList(new LinkedList<Stats>());
		connectionConsumerStats = Collections.synchronizedList(new LinkedList<Stats>());
	}

	public JMSConnectionStatsImpl(String name, Hashtable<String, Statistic> statMap, List sessionStats,
			List connectionConsumerStats) {
		super(name, statMap);
		// The incoming lists are copied into new synchronized lists, so later changes to the
		// caller's lists don't appear here.
		this.sessionStats = Collections.synchronizedList(new LinkedList<Stats>());
		this.connectionConsumerStats = Collections.synchronizedList(new LinkedList<Stats>());
		this.sessionStats.addAll(sessionStats);
		this.connectionConsumerStats.addAll(connectionConsumerStats);
	}

	public boolean isTransactional() {
		// Reads the snapshot's transacted-session count, so the result reflects the moment
		// toValueObject ran.
		return (getTransactedSessionCount().getCount() > 0);
	}

	public CountStatisticImpl getTransactedSessionCount() {
		return (CountStatisticImpl) this.getStatistic(transactedSessionCount);
	}

	public CountStatisticImpl getSessionCount() {
		return (CountStatisticImpl) this.getStatistic(sessionCount);
	}

	public CountStatisticImpl getConnectionConsumerCount() {
		return (CountStatisticImpl) this.getStatistic(connectionConsumerCount);
	}

	public javax.management.j2ee.statistics.JMSSessionStats[] getSessions() {
		// Every element must be a JMSSessionStats, or the copy into that array type throws
		// ArrayStoreException.
		return sessionStats.toArray(emptyJMSSessionStats);
	}

	@Override
	public javax.management.j2ee.statistics.JMSConsumerStats[] getConnectionConsumers() {
		return connectionConsumerStats.toArray(emptyJMSConnectionConsumerStats);
	}
}
