/*
 * Counts endpoint message events in four CountStatisticHolder fields taken from a
 * JMSEndpointStatsHolder. The fields stay null until init or createTemporaryStats runs, so one of
 * those must come before any event callback. createTemporaryStats lets counting start on freshly
 * created holders, and update later hands those counts to another holder set and switches the
 * fields over to it.
 */
package jeus.jms.server.message;

import jeus.jms.server.mbean.stats.JMSEndpointStatsHolder;
import jeus.management.j2ee.statistics.CountStatisticHolder;

public class EndpointStatsProvider implements EndpointStatistics {
    protected CountStatisticHolder messageCount;
    protected CountStatisticHolder expiredMessageCount;
    protected CountStatisticHolder pendingMessageCount;
    protected CountStatisticHolder deliveredMessageCount;

    public void init(JMSEndpointStatsHolder mbean) {
        messageCount = mbean.getMessageCount();
        expiredMessageCount = mbean.getExpiredMessageCount();
        pendingMessageCount = mbean.getPendingMessageCount();
        deliveredMessageCount = mbean.getDeliveredMessageCount();
    }

    /**
     * The four statistics are created first because init then reads them back through the holder's
     * getters.
     */
    public JMSEndpointStatsHolder createTemporaryStats(JMSEndpointStatsHolder stats) {
        stats.createMessageCount();
        stats.createExpiredMessageCount();
        stats.createPendingMessageCount();
        stats.createDeliveredMessageCount();
        init(stats);
        return stats;
    }

    /**
     * Order matters: each MBean holder is updated from the current fields before init rebinds
     * them; reversed, every holder would be updated from itself.
     */
    public void update(JMSEndpointStatsHolder mbean) {
        mbean.getMessageCount().update(messageCount);
        mbean.getExpiredMessageCount().update(expiredMessageCount);
        mbean.getPendingMessageCount().update(pendingMessageCount);
        mbean.getDeliveredMessageCount().update(deliveredMessageCount);
        init(mbean);
    }

    @Override
    public void arrived(ServerMessage message) {
        messageCount.increase();
    }

    @Override
    public void expired(ServerMessage message) {
        expiredMessageCount.increase();
    }

    @Override
    public void delivered(ServerMessage message) {
        deliveredMessageCount.increase();
    }

    /**
     * Exceptions are accepted but not counted.
     */
    @Override
    public void exception(ServerMessage message) {
    }

    /**
     * Overwrites rather than increments, since the caller supplies the full pending total.
     */
    @Override
    public void setPendingMessageCount(int value) {
        pendingMessageCount.setValue(value);
    }

    public CountStatisticHolder getMessageCount() {
        return messageCount;
    }

    public CountStatisticHolder getExpiredMessageCount() {
        return expiredMessageCount;
    }

    public CountStatisticHolder getPendingMessageCount() {
        return pendingMessageCount;
    }

    public CountStatisticHolder getDeliveredMessageCount() {
        return deliveredMessageCount;
    }
}
