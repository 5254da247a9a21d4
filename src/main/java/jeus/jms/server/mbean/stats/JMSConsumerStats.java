package jeus.jms.server.mbean.stats;

/**
 * Statistics of a consumer.
 */
public interface JMSConsumerStats extends JMSEndpointStats, javax.management.j2ee.statistics.JMSConsumerStats {
}
