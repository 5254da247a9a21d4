/*
 * Collects live JMS session statistics on the server and turns them into a serializable snapshot.
 * The name-taking constructor creates nine statistics through the create methods. Each is
 * registered with setStatistic and read back by a getter that calls getStatistic with the key
 * string in the matching public field. Producer and consumer holders are attached and detached
 * through the add and remove methods and kept in Vectors. toValueObject converts each of them,
 * plus the session's own statistics, into a JMSSessionStatsImpl.
 */
package jeus.jms.server.mbean.stats;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Vector;

import jeus.management.j2ee.statistics.CountStatisticHolder;
import jeus.management.j2ee.statistics.TimeStatisticHolder;

public class JMSSessionStatsHolder extends JMSBaseFacilityStatsHolder {
    /**
     * Producer holders currently attached to this session; a Vector, so add, remove and toArray
     * each run under the Vector's own lock.
     */
    private Vector<JMSProducerStatsHolder> jmsProducerStatsList = new Vector<JMSProducerStatsHolder>();
    private Vector<JMSConsumerStatsHolder> jmsConsumerStatsList = new Vector<JMSConsumerStatsHolder>();
    /**
     * Passed to toArray only to fix the element type; when the list is empty, Vector.toArray
     * returns this shared zero-length array itself.
     */
    private static final JMSProducerStatsHolder[] emptyJMSProducerStats = new JMSProducerStatsHolder[0];
    private static final JMSConsumerStatsHolder[] emptyJMSConsumerStats = new JMSConsumerStatsHolder[0];
    /**
     * Key strings for getStatistic; these are public, non-final instance fields, so each getter
     * uses whatever value its field holds at call time.
     */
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
     * Creates no statistics and sets no name; the getters only find what a later create call or
     * setStatistic registers.
     */
    public JMSSessionStatsHolder() { }

    // CHECKSTYLE:OFF
    public JMSSessionStatsHolder(String name) {
        super(name);
        createCommitCount();
        createDurableSubscriptionCount();
        createExpiredMessageCount();
        createMessageCount();
        createMessageWaitTime();
        createPendingMessageCount();
        createRollbackCount();
        createSendTime();
        createTransactionCount();
    }
    // CHECKSTYLE:ON

    public JMSProducerStatsHolder[] getProducers() {
        // For a non-empty list a new array is returned, so later add or remove calls do not change
        // an array already handed out.
        return jmsProducerStatsList.toArray(emptyJMSProducerStats);
    }

    public JMSConsumerStatsHolder[] getConsumers() {
        return jmsConsumerStatsList.toArray(emptyJMSConsumerStats);
    }

    /**
     * Takes the endpoint supertype but casts, so passing a consumer holder here throws
     * ClassCastException; the same holder may be added twice and then appears twice.
     */
    public void addJMSProducerStats(JMSEndpointStatsHolder stats) {
        jmsProducerStatsList.add((JMSProducerStatsHolder) stats);
    }

    public void removeJMSProducerStats(JMSEndpointStatsHolder stats) {
        // Vector.remove drops only the first entry equal to stats and does nothing when none
        // matches.
        jmsProducerStatsList.remove((JMSProducerStatsHolder) stats);
    }

    public void addJMSConsumerStats(JMSEndpointStatsHolder stats) {
        jmsConsumerStatsList.add((JMSConsumerStatsHolder) stats);
    }

    public void removeJMSConsumerStats(JMSEndpointStatsHolder stats) {
        jmsConsumerStatsList.remove((JMSConsumerStatsHolder) stats);
    }

    public CountStatisticHolder getDurableSubscriptionCount() {
        return (CountStatisticHolder) getStatistic(DurableSubscriptionCount);
    }

    /**
     * Builds a count statistic with unit "subscription" and hands it to setStatistic; the returned
     * object is the same instance the getter later fetches.
     */
    public CountStatisticHolder createDurableSubscriptionCount() {
        CountStatisticHolder stat = new CountStatisticHolder("DurableSubscriptionCount", "subscription",
                "the number of durable subscriptions");
        setStatistic(stat);
        return stat;
    }

    public CountStatisticHolder getExpiredMessageCount() {
        return (CountStatisticHolder) getStatistic(ExpiredMessageCount);
    }

    public CountStatisticHolder createExpiredMessageCount() {
        CountStatisticHolder stat = new CountStatisticHolder("ExpiredMessageCount", "message",
                "the number of expired message");
        setStatistic(stat);
        return stat;
    }

    public CountStatisticHolder getMessageCount() {
        return (CountStatisticHolder) getStatistic(MessageCount);
    }

    public CountStatisticHolder createMessageCount() {
        CountStatisticHolder stat = new CountStatisticHolder("MessageCount", "message",
                "the number of exchanged message");
        setStatistic(stat);
        return stat;
    }

    public CountStatisticHolder getPendingMessageCount() {
        return (CountStatisticHolder) getStatistic(PendingMessageCount);
    }

    public CountStatisticHolder createPendingMessageCount() {
        CountStatisticHolder stat = new CountStatisticHolder("PendingMessageCount", "message",
                "the number of pending message");
        setStatistic(stat);
        return stat;
    }

    public TimeStatisticHolder getMessageWaitTime() {
        return (TimeStatisticHolder) getStatistic(MessageWaitTime);
    }

    /**
     * Time statistic in milliseconds for how long a message waits before delivery; read back
     * through getMessageWaitTime.
     */
    public TimeStatisticHolder createMessageWaitTime() {
        TimeStatisticHolder messageWaitTime = new TimeStatisticHolder("MessageWaitTime", "millisecond",
                "the time spent by a message before being delivered");
        setStatistic(messageWaitTime);
        return messageWaitTime;
    }

    public TimeStatisticHolder getSendTime() {
        return (TimeStatisticHolder) getStatistic(SendTime);
    }

    public TimeStatisticHolder createSendTime() {
        TimeStatisticHolder stat = new TimeStatisticHolder(SendTime, "milisecond",
                "time for sending messages");
        setStatistic(stat);
        return stat;
    }

    public CountStatisticHolder getCommitCount() {
        return (CountStatisticHolder) getStatistic(CommitCount);
    }

    /**
     * From here on, the name given to the statistic is the key field itself rather than a literal.
     */
    public CountStatisticHolder createCommitCount() {
        CountStatisticHolder stat = new CountStatisticHolder(CommitCount, "transaction",
                "the number of committed transactions for a client");
        setStatistic(stat);
        return stat;
    }

    public CountStatisticHolder getRollbackCount() {
        return (CountStatisticHolder) getStatistic(RollbackCount);
    }

    public CountStatisticHolder createRollbackCount() {
        CountStatisticHolder stat = new CountStatisticHolder(RollbackCount, "transaction",
                "the number of roll-back transactions for a client");
        setStatistic(stat);
        return stat;
    }

    public CountStatisticHolder getTransactionCount() {
        return (CountStatisticHolder) getStatistic(TransactionCount);
    }

    public CountStatisticHolder createTransactionCount() {
        CountStatisticHolder stat = new CountStatisticHolder(TransactionCount, "transaction",
                "the number of all transactions for a client");
        setStatistic(stat);
        return stat;
    }

    /**
     * Snapshot of this session: each attached producer and consumer is converted with its own
     * toValueObject, in list order.
     */
    @Override
    public JMSSessionStatsImpl toValueObject() {
        Enumeration<JMSProducerStatsHolder> elements = new Vector<JMSProducerStatsHolder>(
                jmsProducerStatsList).elements();
        // Sized to the current count so the usual case needs no growth. The Vector may still
        // change, so a copy of it is enumerated.
        ArrayList<JMSProducerStats> producerStatsList = new ArrayList<JMSProducerStats>(
                jmsProducerStatsList.size());
        // size() was read apart from the copy, so it serves only as initial capacity; the loop
        // adds however many elements the copy holds.
        while (elements.hasMoreElements()) {
            JMSProducerStatsHolder element = elements.nextElement();
            producerStatsList.add(element.toValueObject());
        }

        Enumeration<JMSConsumerStatsHolder> elements2 = new Vector<JMSConsumerStatsHolder>(
                jmsConsumerStatsList).elements();
        ArrayList<JMSConsumerStats> consumerStatsList = new ArrayList<JMSConsumerStats>(
                jmsConsumerStatsList.size());
        while (elements2.hasMoreElements()) {
            JMSConsumerStatsHolder element = elements2.nextElement();
            consumerStatsList.add(element.toValueObject());
        }

        // Name and statistics map come from the superclass; the two lists are copied again into
        // the new object's own lists by its constructor.
        return new JMSSessionStatsImpl(getName(), getStatisticImplMap(), producerStatsList, consumerStatsList);
    }
}
