/*
 * Keeps live statistics for one JMS client: a connection-count counter plus a vector of
 * per-connection holders that callers add and remove. toValueObject turns this tree into a
 * serializable JMSClientStatsImpl, converting each connection holder in turn and attaching the
 * remote address and statistic map.
 */
package jeus.jms.server.mbean.stats;

import java.util.Enumeration;
import java.util.LinkedList;
import java.util.Vector;

import jeus.management.j2ee.statistics.CountStatisticHolder;
import jeus.management.j2ee.statistics.StatisticHolder;

public class JMSClientStatsHolder extends JMSBaseFacilityStatsHolder {
	private static final String CONNECTION_COUNT = "ConnectionCount";
	private Vector<JMSConnectionStatsHolder> connectionsStats;
	private String remoteAddress;

	/**
	 * Registers no statistics, unlike the two-argument constructor, so ConnectionCount is absent
	 * here.
	 */
	public JMSClientStatsHolder() {
		connectionsStats = new Vector<JMSConnectionStatsHolder>();
	}

	public JMSClientStatsHolder(String name, String remoteAddress) {
		super(name);
		connectionsStats = new Vector<JMSConnectionStatsHolder>();
		this.remoteAddress = remoteAddress;
		// Registered under CONNECTION_COUNT, the key getConnectionCount reads back.
		StatisticHolder count = new CountStatisticHolder(CONNECTION_COUNT, "connection",
				"the number of live connections for a client");
		setStatistic(count);
	}

	public String getRemoteAddress() {
		return remoteAddress;
	}

	public void addJMSConnectionStats(JMSConnectionStatsHolder stats) {
		connectionsStats.add(stats);
	}

	public void removeJMSConnectionStats(JMSConnectionStatsHolder stats) {
		connectionsStats.remove(stats);
	}

	public JMSConnectionStatsHolder[] getConnections() {
		return connectionsStats.toArray(new JMSConnectionStatsHolder[0]);
	}

	public CountStatisticHolder getConnectionCount() {
		return (CountStatisticHolder) this.getStatistic(CONNECTION_COUNT);
	}

	@Override
	public JMSClientStatsImpl toValueObject() {
		// The vector is copied before walking it, so adds or removes from other threads don't
		// change the sequence being converted.
		Enumeration<JMSConnectionStatsHolder> elements = new Vector<JMSConnectionStatsHolder>(connectionsStats).elements();
		LinkedList<JMSConnectionStatsImpl> statsList = new LinkedList<JMSConnectionStatsImpl>();
		while (elements.hasMoreElements()) {
			JMSConnectionStatsHolder element = elements.nextElement();
			statsList.add(element.toValueObject());
		}
		return new JMSClientStatsImpl(getName(), remoteAddress, statsList, getStatisticImplMap());
	}
}
