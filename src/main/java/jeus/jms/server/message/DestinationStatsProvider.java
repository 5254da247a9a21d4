package jeus.jms.server.message;

import jeus.jms.server.mbean.stats.JMSDestinationStatsHolder;
import jeus.jms.server.mbean.stats.JMSEndpointStatsHolder;
import jeus.management.j2ee.statistics.CountStatisticHolder;

/**
 * Counters of a destination: those of an endpoint plus the poisoned and moved message counts. It
 * starts on a stats holder of its own, so counting works before an MBean takes the counts over.
 */
public class DestinationStatsProvider extends EndpointStatsProvider {
    protected CountStatisticHolder poisonedMessageCount;
    protected CountStatisticHolder movedMessageCount;

    public DestinationStatsProvider() {
        createTemporaryStats(new JMSDestinationStatsHolder());
    }

    @Override
    public void init(JMSEndpointStatsHolder mbean) {
        super.init(mbean);
        if (mbean instanceof JMSDestinationStatsHolder) {
            poisonedMessageCount = ((JMSDestinationStatsHolder) mbean).getPoisonedMessageCount();
            movedMessageCount = ((JMSDestinationStatsHolder) mbean).getMovedMessageCount();
        }
    }

    @Override
    public JMSEndpointStatsHolder createTemporaryStats(JMSEndpointStatsHolder stats) {
        if (stats instanceof JMSDestinationStatsHolder) {
            ((JMSDestinationStatsHolder) stats).createPoisonedMessageCount();
            ((JMSDestinationStatsHolder) stats).createMovedMessageCount();
        }
        return super.createTemporaryStats(stats);
    }

    public void poisoned(ServerMessage message) {
        poisonedMessageCount.increase();
    }

    public void moved(ServerMessage message) {
        movedMessageCount.increase();
    }
}
