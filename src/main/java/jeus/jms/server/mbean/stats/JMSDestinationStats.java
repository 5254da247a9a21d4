/*
 * Destination statistics: consumer count, bytes in use and remaining messages as bounded ranges;
 * dispatched, moved, removed and poisoned messages as counts.
 */
package jeus.jms.server.mbean.stats;

import javax.management.j2ee.statistics.BoundedRangeStatistic;
import javax.management.j2ee.statistics.CountStatistic;

/**
 * Statistics of a destination.
 */
public interface JMSDestinationStats extends JMSEndpointStats {
	BoundedRangeStatistic getConsumerCount();

	BoundedRangeStatistic getUsingBytes();

	CountStatistic getDispatchedMessageCount();

	CountStatistic getMovedMessageCount();

	CountStatistic getRemovedMessageCount();

	CountStatistic getPoisonedMessageCount();

	BoundedRangeStatistic getRemainingMessageCount();
}
