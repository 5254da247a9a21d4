package jeus.jms.server.manager;

/**
 * Status of a topic message in a durable subscription. The least valid id is the one the
 * subscription had when the status was made.
 */
public class TopicDurableSubscriptionStatus extends SubscriptionStatus {
    private final long durableSubscriptionId;
    private final long leastValidID;

    public TopicDurableSubscriptionStatus(long messageId, long durableSubscriptionId, long leastValidID) {
        super(messageId, (short) 1, null);
        this.durableSubscriptionId = durableSubscriptionId;
        this.leastValidID = leastValidID;
    }

    private TopicDurableSubscriptionStatus(TopicDurableSubscriptionStatus source, short next) {
        super(source.messageId, next, source.getStoreReference());
        this.durableSubscriptionId = source.durableSubscriptionId;
        this.leastValidID = source.leastValidID;
    }

    public long getDurableSubscriptionId() {
        return durableSubscriptionId;
    }

    public TopicDurableSubscriptionStatus copy(short next) {
        return new TopicDurableSubscriptionStatus(this, next);
    }

    public String toString() {
        return "TDSS[" + messageId + ':' + durableSubscriptionId + ':' + leastValidID + ':' + current + ']';
    }
}
