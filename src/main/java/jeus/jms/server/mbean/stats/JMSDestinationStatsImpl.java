/*
 * Serializable snapshot of one destination's statistics, built by
 * JMSDestinationStatsHolder.toValueObject. Each getter looks up a statistic by the same key the
 * holder registered and casts it to the standard J2EE statistic type.
 */
package jeus.jms.server.mbean.stats;

import java.util.Hashtable;

import javax.management.j2ee.statistics.BoundedRangeStatistic;
import javax.management.j2ee.statistics.CountStatistic;
import javax.management.j2ee.statistics.Statistic;

public class JMSDestinationStatsImpl extends JMSEndpointStatsImpl implements JMSDestinationStats {
	private static final long serialVersionUID = -2013760426505090843L;

	/**
	 * These keys must match the holder's private constants exactly; they are instance fields, not
	 * static ones.
	 */
	public final String ConsumerCount = "ConsumerCount";
	public final String UsingBytes = "UsingBytes";
	public final String DispatchedMessageCount = "DispatchedMessageCount";
	public final String MovedMessageCount = "MovedMessageCount";
	public final String RemovedMessageCount = "RemovedMessageCount";
	public final String PoisonedMessageCount = "PoisonedMessageCount";
	public final String RemainingMessageCount = "RemainingMessageCount";

	/**
	 * Leaves the name and statistic map at whatever the superclass's no-argument constructor sets.
	 */
	public JMSDestinationStatsImpl() {
	}

	public JMSDestinationStatsImpl(String name, Hashtable<String, Statistic> statMap) {
		super(name, statMap);
	}

	@Override
	public BoundedRangeStatistic getConsumerCount() {
		// The cast depends on the entry under this key being a bounded-range statistic, as the
		// holder registers it.
		return (BoundedRangeStatistic) this.getStatistic(ConsumerCount);
	}

	@Override
	public BoundedRangeStatistic getUsingBytes() {
		return (BoundedRangeStatistic) this.getStatistic(UsingBytes);
	}

	@Override
	public CountStatistic getDispatchedMessageCount() {
		// A CountStatistic cast; the holder registers this key as a plain counter.
		return (CountStatistic) this.getStatistic(DispatchedMessageCount);
	}

	@Override
	public CountStatistic getMovedMessageCount() {
		return (CountStatistic) this.getStatistic(MovedMessageCount);
	}

	@Override
	public CountStatistic getRemovedMessageCount() {
		return (CountStatistic) this.getStatistic(RemovedMessageCount);
	}

	@Override
	public CountStatistic getPoisonedMessageCount() {
		return (CountStatistic) this.getStatistic(PoisonedMessageCount);
	}

	@Override
	public BoundedRangeStatistic getRemainingMessageCount() {
		// Bounded-range like ConsumerCount, matching the holder's Long.MAX_VALUE-capped
		// registration.
		return (BoundedRangeStatistic) this.getStatistic(RemainingMessageCount);
	}
}
