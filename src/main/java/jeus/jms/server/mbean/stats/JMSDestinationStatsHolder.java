/*
 * Keeps live statistics for one JMS destination, named after its local name. The constructor
 * registers two bounded counters, for consumers and for bytes in use, whose upper bounds come from
 * the destination's limits. It also registers four plain message counters and a remaining-message
 * counter with no practical upper bound. Each create method registers its statistic under the key
 * its getter reads. toValueObject carries only the name and statistic map into a
 * JMSDestinationStatsImpl.
 */
package jeus.jms.server.mbean.stats;

import jeus.jms.common.destination.JeusDestination;
import jeus.management.j2ee.statistics.BoundedRangeStatisticHolder;
import jeus.management.j2ee.statistics.CountStatisticHolder;

public class JMSDestinationStatsHolder extends JMSEndpointStatsHolder {
	private static final String ConsumerCount = "ConsumerCount";
	private static final String UsingBytes = "UsingBytes";
	private static final String DispatchedMessageCount = "DispatchedMessageCount";
	private static final String MovedMessageCount = "MovedMessageCount";
	private static final String RemovedMessageCount = "RemovedMessageCount";
	private static final String PoisonedMessageCount = "PoisonedMessageCount";
	private static final String RemainingMessageCount = "RemainingMessageCount";

	/**
	 * Registers no statistics, so every getter here depends on statistics being created later.
	 */
	public JMSDestinationStatsHolder() {
	}

	public JMSDestinationStatsHolder(JeusDestination destination) {
		// The local name becomes the statistic set's name and appears again in the snapshot.
		super(destination.getLocalName());

		// The destination's consumer limit becomes the high bound of ConsumerCount, and its limit
		// becomes the high bound of UsingBytes.
		createConsumerCount(destination.getConsumerLimit());
		createUsingBytes(destination.getLimit());

		createDispatchedMessageCount();
		createMovedMessageCount();
		createRemovedMessageCount();
		createPoisonedMessageCount();
		createRemainingMessageCount();
	}

	/**
	 * Range runs from 0 up to the given limit; for a limit of 100 the bounds are 0 and 100.
	 */
	public BoundedRangeStatisticHolder createConsumerCount(long limit) {
		BoundedRangeStatisticHolder stat = new BoundedRangeStatisticHolder(ConsumerCount, "ea",
				"the number of consumers", 0, limit);
		this.setStatistic(stat);
		return stat;
	}

	/**
	 * Bounds run from 0 to the destination's limit, with "bytes" as the unit.
	 */
	public BoundedRangeStatisticHolder createUsingBytes(long limit) {
		BoundedRangeStatisticHolder stat = new BoundedRangeStatisticHolder(UsingBytes, "bytes",
				"using bytes", 0, limit);
		this.setStatistic(stat);
		return stat;
	}

	public CountStatisticHolder createDispatchedMessageCount() {
		CountStatisticHolder messageCount = new CountStatisticHolder(DispatchedMessageCount, "message",
				"the number of dispatched message");
		this.setStatistic(messageCount);
		return messageCount;
	}

	public CountStatisticHolder createMovedMessageCount() {
		CountStatisticHolder messageCount = new CountStatisticHolder(MovedMessageCount, "message",
				"the number of moved message");
		this.setStatistic(messageCount);
		return messageCount;
	}

	public CountStatisticHolder createRemovedMessageCount() {
		CountStatisticHolder messageCount = new CountStatisticHolder(RemovedMessageCount, "message",
				"the number of removed message");
		this.setStatistic(messageCount);
		return messageCount;
	}

	public CountStatisticHolder createPoisonedMessageCount() {
		CountStatisticHolder messageCount = new CountStatisticHolder(PoisonedMessageCount, "message",
				"the number of poisoned message");
		this.setStatistic(messageCount);
		return messageCount;
	}

	/**
	 * The upper bound is Long.MAX_VALUE, so in practice this counter has no ceiling.
	 */
	public BoundedRangeStatisticHolder createRemainingMessageCount() {
		BoundedRangeStatisticHolder stat = new BoundedRangeStatisticHolder(RemainingMessageCount, "message",
				"the number of remaining message", 0, Long.MAX_VALUE);
		this.setStatistic(stat);
		return stat;
	}

	public BoundedRangeStatisticHolder getConsumerCount() {
		return (BoundedRangeStatisticHolder) this.getStatistic(ConsumerCount);
	}

	public BoundedRangeStatisticHolder getUsingBytes() {
		return (BoundedRangeStatisticHolder) this.getStatistic(UsingBytes);
	}

	public CountStatisticHolder getDispatchedMessageCount() {
		return (CountStatisticHolder) this.getStatistic(DispatchedMessageCount);
	}

	public CountStatisticHolder getMovedMessageCount() {
		return (CountStatisticHolder) this.getStatistic(MovedMessageCount);
	}

	public CountStatisticHolder getRemovedMessageCount() {
		return (CountStatisticHolder) this.getStatistic(RemovedMessageCount);
	}

	public CountStatisticHolder getPoisonedMessageCount() {
		return (CountStatisticHolder) this.getStatistic(PoisonedMessageCount);
	}

	public BoundedRangeStatisticHolder getRemainingMessageCount() {
		return (BoundedRangeStatisticHolder) this.getStatistic(RemainingMessageCount);
	}

	/**
	 * No child holders exist here, so the name and statistic map are the whole snapshot; the key
	 * strings above must match the ones JMSDestinationStatsImpl reads.
	 */
	@Override
	public JMSDestinationStatsImpl toValueObject() {
		return new JMSDestinationStatsImpl(getName(), getStatisticImplMap());
	}
}
