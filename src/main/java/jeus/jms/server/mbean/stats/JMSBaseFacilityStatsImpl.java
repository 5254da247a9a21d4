/*
 * Base value object for facility statistics; each constructor passes the name and, where given,
 * the statistic map straight to StatsImpl.
 */
package jeus.jms.server.mbean.stats;

import java.util.Hashtable;

import javax.management.j2ee.statistics.Statistic;

import jeus.management.j2ee.statistics.StatsImpl;

/**
 * Serializable snapshot of the statistics of one JMS facility.
 */
public class JMSBaseFacilityStatsImpl extends StatsImpl {
	/**
	 * A fixed ID keeps serialized snapshots readable while the fields stay compatible.
	 */
	private static final long serialVersionUID = -2771838211548290405L;

	public JMSBaseFacilityStatsImpl() {
	}

	public JMSBaseFacilityStatsImpl(String name) {
		super(name);
	}

	public JMSBaseFacilityStatsImpl(String name, Hashtable<String, Statistic> statMap) {
		super(name, statMap);
	}
}
