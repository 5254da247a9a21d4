package jeus.jms.server.manager;

import javax.jms.JMSException;

import jeus.jms.server.message.SubscriptionMessage;
import jeus.jms.server.xa.XAParticipant;

/**
 * A subscription that takes part in transactions: a consumed message is prepared, then committed
 * (acknowledged) or rolled back (recovered), while the transaction is enlisted on it.
 */
public interface TransactionalSubscription {
    boolean prepare(SubscriptionMessage message) throws JMSException;

    void preCommit(SubscriptionMessage message);

    void postCommit(SubscriptionMessage message);

    void preRollback(SubscriptionMessage message);

    void postRollback(SubscriptionMessage message);

    void afterRollback(SubscriptionMessage message);

    void enlisted(XAParticipant participant);

    void delisted(XAParticipant participant);

    void checkTransactionInProgress() throws JMSException;
}
