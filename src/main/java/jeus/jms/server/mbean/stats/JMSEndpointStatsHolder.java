/*
 * Keeps up to four message counters in the holder's statistic map under fixed names. Each create
 * method builds a counter with unit "message", stores it through setStatistic and returns it; the
 * matching getter finds it again by the same name and casts it. A getter should only be used after
 * its create method has run, which the producer and consumer holders ensure by calling all four in
 * their constructors. toValueObject turns the current map into an endpoint snapshot, and
 * subclasses override it to add their own fields.
 */
package jeus.jms.server.mbean.stats;

import jeus.management.j2ee.statistics.CountStatisticHolder;

/**
 * Live message counts of an endpoint (producer, consumer, subscription, destination). The counts
 * exist once created; JMSEndpointStatsImpl reads them back by the same names.
 */
public class JMSEndpointStatsHolder extends JMSBaseFacilityStatsHolder {
	/**
	 * These keys tie each create method to its getter; changing one would make the getter miss its
	 * counter.
	 */
	private static final String MessageCount = "MessageCount";
	private static final String ExpiredMessageCount = "ExpiredMessageCount";
	private static final String PendingMessageCount = "PendingMessageCount";
	private static final String DeliveredMessageCount = "DeliveredMessageCount";

	public JMSEndpointStatsHolder() {
	}

	public JMSEndpointStatsHolder(String name) {
		super(name);
	}

	public CountStatisticHolder createMessageCount() {
		return create(MessageCount, "the number of exchanged message");
	}

	public CountStatisticHolder createExpiredMessageCount() {
		return create(ExpiredMessageCount, "the number of expired message");
	}

	public CountStatisticHolder createPendingMessageCount() {
		return create(PendingMessageCount, "the number of pending message");
	}

	public CountStatisticHolder createDeliveredMessageCount() {
		return create(DeliveredMessageCount, "the number of delivered message");
	}

	/**
	 * Shared by the four create methods so that every counter gets the same unit.
	 */
	private CountStatisticHolder create(String name, String description) {
		CountStatisticHolder stat = new CountStatisticHolder(name, "message", description);
		setStatistic(stat);
		return stat;
	}

	public CountStatisticHolder getMessageCount() {
		return (CountStatisticHolder) getStatistic(MessageCount);
	}

	public CountStatisticHolder getExpiredMessageCount() {
		return (CountStatisticHolder) getStatistic(ExpiredMessageCount);
	}

	public CountStatisticHolder getPendingMessageCount() {
		return (CountStatisticHolder) getStatistic(PendingMessageCount);
	}

	public CountStatisticHolder getDeliveredMessageCount() {
		return (CountStatisticHolder) getStatistic(DeliveredMessageCount);
	}

	@Override
	public JMSEndpointStatsImpl toValueObject() {
		return new JMSEndpointStatsImpl(getName(), getStatisticImplMap());
	}
}
