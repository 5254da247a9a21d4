/*
 * Serializable snapshot of one client's statistics, built by JMSClientStatsHolder.toValueObject
 * from the holder's name, remote address, converted connection snapshots and statistic map.
 */
package jeus.jms.server.mbean.stats;

import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

import javax.management.j2ee.statistics.CountStatistic;
import javax.management.j2ee.statistics.Statistic;

import jeus.management.j2ee.statistics.CountStatisticImpl;

public class JMSClientStatsImpl extends JMSBaseFacilityStatsImpl implements JMSClientStats {
	private static final long serialVersionUID = -1158057928794817121L;
	private static final String CONNECTION_COUNT = "ConnectionCount";
	private List<JMSConnectionStatsImpl> connectionsStats;
	private String remoteAddress;

	/**
	 * Starts with an empty connection list and no statistics.
	 */
	public JMSClientStatsImpl() {
		connectionsStats = new LinkedList<JMSConnectionStatsImpl>();
	}

	public JMSClientStatsImpl(String name, String remoteAddress, LinkedList<JMSConnectionStatsImpl> connectionsStats,
			Hashtable<String, Statistic> statMap) {
		super(name, statMap);
		this.remoteAddress = remoteAddress;
		// The list is kept as passed, not copied; the holder builds a fresh one for each snapshot.
		this.connectionsStats = connectionsStats;
	}

	@Override
	public String getRemoteAddress() {
		return remoteAddress;
	}

	@Override
	public JMSConnectionStatsImpl[] getConnections() {
		return connectionsStats.toArray(new JMSConnectionStatsImpl[0]);
	}

	@Override
	public CountStatistic getConnectionCount() {
		// Looks up the same "ConnectionCount" key that the holder registers.
		return (CountStatisticImpl) this.getStatistic(CONNECTION_COUNT);
	}
}
