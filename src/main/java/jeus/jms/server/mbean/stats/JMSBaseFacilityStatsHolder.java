package jeus.jms.server.mbean.stats;

import jeus.management.j2ee.statistics.StatsHolder;

/**
 * Live statistics of one JMS facility (client, connection, session, endpoint, destination).
 */
public class JMSBaseFacilityStatsHolder extends StatsHolder {
	public JMSBaseFacilityStatsHolder() {
	}

	public JMSBaseFacilityStatsHolder(String name) {
		super(name);
	}
}
