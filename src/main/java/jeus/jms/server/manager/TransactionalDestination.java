package jeus.jms.server.manager;

import javax.jms.JMSException;

import jeus.jms.server.message.ServerMessage;
import jeus.jms.common.util.EventEmitter;
import jeus.jms.server.xa.XAParticipant;
import jeus.jms.server.xa.XAProduction;

/**
 * A destination that takes part in transactions: a produced message is prepared, then committed
 * or rolled back, while the transaction is enlisted on the destination.
 */
public interface TransactionalDestination {
    XAProduction createXAProduction(ServerMessage message);

    boolean prepare(ServerMessage message) throws JMSException;

    boolean prepare(boolean sync, ServerMessage message) throws JMSException;

    EventEmitter commit(ServerMessage message);

    void preCommit(ServerMessage message);

    EventEmitter postCommit(ServerMessage message);

    void preRollback(ServerMessage message);

    void postRollback(ServerMessage message);

    void enlisted(XAParticipant participant);

    void delisted(XAParticipant participant);

    void checkTransactionInProgress() throws JMSException;
}
