package jeus.jms.server.mbean.stats;

/**
 * Live statistics of a consumer, with all its message counts; the origin is its destination.
 */
public class JMSConsumerStatsHolder extends JMSEndpointStatsHolder {
	private final String origin;

	public JMSConsumerStatsHolder(String name, String origin) {
		super(name);
		this.origin = origin;
		createMessageCount();
		createExpiredMessageCount();
		createPendingMessageCount();
		createDeliveredMessageCount();
	}

	@Override
	public JMSConsumerStatsImpl toValueObject() {
		return new JMSConsumerStatsImpl(getName(), getStatisticImplMap(), origin);
	}
}
