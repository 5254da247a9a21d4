package jeus.jms.server.mbean.stats;

/**
 * Statistics of a producer.
 */
public interface JMSProducerStats extends JMSEndpointStats, javax.management.j2ee.statistics.JMSProducerStats {
}
