package jeus.jms.server.mbean.stats;

/**
 * Live statistics of a producer, with all its message counts, for its destination.
 */
public class JMSProducerStatsHolder extends JMSEndpointStatsHolder {
	private final String destination;

	public JMSProducerStatsHolder(String name, String destination) {
		super(name);
		this.destination = destination;
		createMessageCount();
		createExpiredMessageCount();
		createPendingMessageCount();
		createDeliveredMessageCount();
	}

	@Override
	public JMSProducerStatsImpl toValueObject() {
		return new JMSProducerStatsImpl(getName(), getStatisticImplMap(), destination);
	}
}
