/*
 * Producer snapshot carrying, beside the endpoint statistics, the destination name its holder was
 * built with, set once and read by getDestination.
 */
package jeus.jms.server.mbean.stats;

import java.util.Hashtable;

import javax.management.j2ee.statistics.Statistic;

/**
 * Snapshot of a producer's statistics.
 */
public class JMSProducerStatsImpl extends JMSEndpointStatsImpl implements JMSProducerStats {
	/**
	 * A fixed ID keeps serialized snapshots readable while the fields stay compatible.
	 */
	private static final long serialVersionUID = -3907618547813312178L;
	private final String destination;

	public JMSProducerStatsImpl(String name, Hashtable<String, Statistic> statMap, String destination) {
		super(name, statMap);
		this.destination = destination;
	}

	public String getDestination() {
		return destination;
	}
}
