/*
 * Read-only snapshot of a session's statistics, built by JMSSessionStatsHolder.toValueObject from
 * a name, a statistics map and lists of producer and consumer snapshots. Each getter looks its
 * statistic up with getStatistic under the key held in the matching field and casts it to the
 * javax.management.j2ee statistic type.
 */
package jeus.jms.server.mbean.stats;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

import javax.management.j2ee.statistics.CountStatistic;
import javax.management.j2ee.statistics.Statistic;
import javax.management.j2ee.statistics.TimeStatistic;

import jeus.management.j2ee.statistics.CountStatisticImpl;

public class JMSSessionStatsImpl extends JMSBaseFacilityStatsImpl implements JMSSessionStats {
    /**
     * Fixes the version identifier of this class's serialized form.
     */
    private static final long serialVersionUID = -4080501017962390804L;

    /**
     * Synchronized wrapper, so toArray and addAll each run under the list's lock.
     */
    private List jmsProducerStatsList = Collections.synchronizedList(new ArrayList());

    private List jmsConsumerStatsList = Collections.synchronizedList(new ArrayList());

    private static final JMSProducerStats[] emptyJMSProducerStats = new JMSProducerStats[0];
    private static final JMSConsumerStats[] emptyJMSConsumerStats = new JMSConsumerStats[0];

    public String DurableSubscriptionCount = "DurableSubscriptionCount";
    public String ExpiredMessageCount = "ExpiredMessageCount";
    public String MessageCount = "MessageCount";
    public String PendingMessageCount = "PendingMessageCount";
    public String MessageWaitTime = "MessageWaitTime";
    public String SendTime = "SendTime";
    public String CommitCount = "CommitCount";
    public String RollbackCount = "RollbackCount";
    public String TransactionCount = "TransactionCount";

    /**
     * Leaves both lists empty and sets no name or statistics.
     */
    public JMSSessionStatsImpl() { }

    /**
     * addAll copies the given lists' elements into this object's own lists, so later changes to
     * the caller's lists are not seen here; a null list throws NullPointerException.
     */
    public JMSSessionStatsImpl(String name, Hashtable<String, Statistic> statMap,
                               List<JMSProducerStats> producerStatsList, List<JMSConsumerStats> consumerStatsList) {
        super(name, statMap);
        jmsProducerStatsList.addAll(producerStatsList);
        jmsConsumerStatsList.addAll(consumerStatsList);
    }

    public javax.management.j2ee.statistics.JMSProducerStats[] getProducers() {
        // The cast is needed because the raw List's toArray is typed Object[]; the runtime array
        // type comes from the empty JMSProducerStats array passed in.
        return (JMSProducerStats[]) jmsProducerStatsList.toArray(emptyJMSProducerStats);
    }

    public javax.management.j2ee.statistics.JMSConsumerStats[] getConsumers() {
        return (JMSConsumerStats[]) jmsConsumerStatsList.toArray(emptyJMSConsumerStats);
    }

    public CountStatistic getDurableSubscriptionCount() {
        // Casts to CountStatisticImpl, so the stored statistic must be of that concrete class, not
        // just any CountStatistic.
        return (CountStatisticImpl) getStatistic(DurableSubscriptionCount);
    }

    public CountStatistic getExpiredMessageCount() {
        return (CountStatistic) getStatistic(ExpiredMessageCount);
    }

    public CountStatistic getMessageCount() {
        return (CountStatistic) getStatistic(MessageCount);
    }

    public CountStatistic getPendingMessageCount() {
        return (CountStatistic) getStatistic(PendingMessageCount);
    }

    public TimeStatistic getMessageWaitTime() {
        return (TimeStatistic) getStatistic(MessageWaitTime);
    }

    @Override
    public TimeStatistic getSendTime() {
        return (TimeStatistic) getStatistic(SendTime);
    }

    @Override
    public CountStatistic getCommitCount() {
        return (CountStatistic) getStatistic(CommitCount);
    }

    @Override
    public CountStatistic getRollbackCount() {
        return (CountStatistic) getStatistic(RollbackCount);
    }

    @Override
    public CountStatistic getTransactionCount() {
        return (CountStatistic) getStatistic(TransactionCount);
    }
}
