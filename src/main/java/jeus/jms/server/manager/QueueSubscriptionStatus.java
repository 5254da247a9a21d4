package jeus.jms.server.manager;

/**
 * Status of a queue message in the subscription of the consumer it went to.
 */
public class QueueSubscriptionStatus extends SubscriptionStatus {
    public QueueSubscriptionStatus(long messageId, short current, Object storeReference) {
        super(messageId, current, storeReference);
    }

    public QueueSubscriptionStatus copy(short next) {
        return new QueueSubscriptionStatus(messageId, next, getStoreReference());
    }

    public String toString() {
        return "QSS[" + messageId + ':' + current + ']';
    }
}
