/*
 * Read-only view over endpoint-level statistics, for message counts and for send and wait times.
 * Each getter looks up a statistic in the inherited map by a fixed key and casts it to the
 * matching J2EE type. JMSDestinationStatsImpl extends it with destination-specific counters.
 */
package jeus.jms.server.mbean.stats;

import java.util.Hashtable;

import javax.management.j2ee.statistics.CountStatistic;
import javax.management.j2ee.statistics.Statistic;
import javax.management.j2ee.statistics.TimeStatistic;

public class JMSEndpointStatsImpl extends JMSBaseFacilityStatsImpl implements JMSEndpointStats {
	private static final long serialVersionUID = 296996723483585734L;

	/**
	 * Key strings for statistic lookups; they must match the keys under which the statistics were
	 * registered.
	 */
	public final String MessageCount = "MessageCount";

	public final String SendTime = "SendTime";

	public final String ExpiredMessageCount = "ExpiredMessageCount";
	public final String PendingMessageCount = "PendingMessageCount";
	public final String DeliveredMessageCount = "DeliveredMessageCount";
	public final String MessageWaitTime = "MessageWaitTime";

	public JMSEndpointStatsImpl() {
	}

	/**
	 * Name-only form, with no statistic map supplied to the superclass.
	 */
	public JMSEndpointStatsImpl(String name) {
		super(name);
	}

	public JMSEndpointStatsImpl(String name, Hashtable<String, Statistic> statMap) {
		super(name, statMap);
	}

	/**
	 * Each getter here looks up its key in the map and casts the entry to the expected type.
	 */
	public CountStatistic getMessageCount() {
		return (CountStatistic) this.getStatistic(MessageCount);
	}

	public CountStatistic getExpiredMessageCount() {
		return (CountStatistic) this.getStatistic(ExpiredMessageCount);
	}

	public CountStatistic getPendingMessageCount() {
		return (CountStatistic) this.getStatistic(PendingMessageCount);
	}

	@Override
	public CountStatistic getDeliveredMessageCount() {
		return (CountStatistic) this.getStatistic(DeliveredMessageCount);
	}

	@Override
	public TimeStatistic getSendTime() {
		// A TimeStatistic cast, so the entry under SendTime must be a time statistic.
		return (TimeStatistic) this.getStatistic(SendTime);
	}

	public TimeStatistic getMessageWaitTime() {
		return (TimeStatistic) this.getStatistic(MessageWaitTime);
	}
}
