package jeus.jms.server.mbean.stats;

import javax.management.j2ee.statistics.CountStatistic;
import javax.management.j2ee.statistics.TimeStatistic;

/**
 * The JSR-77 endpoint statistics with the delivered count and the send time.
 */
public interface JMSEndpointStats extends javax.management.j2ee.statistics.JMSEndpointStats {
	CountStatistic getDeliveredMessageCount();

	TimeStatistic getSendTime();
}
