/*
 * Consumer snapshot carrying, beside the endpoint statistics, the origin string its holder was
 * built with and passes in toValueObject.
 */
package jeus.jms.server.mbean.stats;

import java.util.Hashtable;

import javax.management.j2ee.statistics.Statistic;

/**
 * Snapshot of a consumer's statistics.
 */
public class JMSConsumerStatsImpl extends JMSEndpointStatsImpl implements JMSConsumerStats {
	private static final long serialVersionUID = 6203516829133270522L;
	private final String origin;

	/**
	 * The statistic map goes to the endpoint base class as given.
	 */
	public JMSConsumerStatsImpl(String name, Hashtable<String, Statistic> statMap, String origin) {
		super(name, statMap);
		this.origin = origin;
	}

	public String getOrigin() {
		return origin;
	}
}
