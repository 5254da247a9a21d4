package jeus.jms.server.manager;

/**
 * Status of a topic message in a non-durable subscription; it is never stored.
 */
public class TopicNonDurableSubscriptionStatus extends SubscriptionStatus {
    public TopicNonDurableSubscriptionStatus(long messageId) {
        super(messageId, (short) 1, null);
    }

    public TopicNonDurableSubscriptionStatus copy(short next) {
        TopicNonDurableSubscriptionStatus status = new TopicNonDurableSubscriptionStatus(messageId);
        status.setCurrent(next);
        return status;
    }

    public String toString() {
        return "TNSS[" + messageId + ':' + current + ']';
    }
}
