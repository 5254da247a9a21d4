package jeus.jms.server.message;

import jeus.jms.server.mbean.stats.JMSDestinationStatsHolder;
import jeus.jms.server.mbean.stats.JMSEndpointStatsHolder;
import jeus.management.j2ee.statistics.CountStatisticHolder;

/**
 * Counters of a destination: those of an endpoint plus the poisoned-message count. It starts on a
 * stats holder of its own, so counting works before an MBean takes the counts over.
 */
public class DestinationStatsProvider extends EndpointStatsProvider {
    protected CountStatisticHolder poisonedMessageCount;

    public DestinationStatsProvider() {
        createTemporaryStats(new JMSDestinationStatsHolder());
    }

    @Override
    public void init(JMSEndpointStatsHolder mbean) {
        super.init(mbean);
        if (mbean instanceof JMSDestinationStatsHolder) {
            poisonedMessageCount = ((JMSDestinationStatsHolder) mbean).getPoisonedMessageCount();
        }
    }

    @Override
    public JMSEndpointStatsHolder createTemporaryStats(JMSEndpointStatsHolder stats) {
        if (stats instanceof JMSDestinationStatsHolder) {
            ((JMSDestinationStatsHolder) stats).createPoisonedMessageCount();
        }
        return super.createTemporaryStats(stats);
    }

    public void poisoned(ServerMessage message) {
        poisonedMessageCount.increase();
    }
}
