/*
 * Passes each transaction phase for one acknowledged message on to its subscription manager, and
 * reports enlistment and delisting of the participant to that manager. Subclasses supply getKey
 * and getInfo. postCommit hands no emitter back, so the participant has nothing to fire for a
 * consumption after commit.
 */
package jeus.jms.server.xa;

import javax.jms.JMSException;

import jeus.jms.common.util.EventEmitter;
import jeus.jms.server.manager.DispatchableSubscriptionManager;
import jeus.jms.server.message.SubscriptionMessage;

/**
 * A message acknowledged inside a transaction. The acknowledgement is stored at prepare and done at
 * commit; a rollback hands the message back to its subscription for redelivery.
 */
public abstract class XAConsumption implements XAObject {
    protected final DispatchableSubscriptionManager manager;
    protected final SubscriptionMessage message;

    protected XAConsumption(DispatchableSubscriptionManager manager, SubscriptionMessage message) {
        this.manager = manager;
        this.message = message;
    }

    @Override
    public void enlisted(XAParticipant participant) {
        manager.enlisted(participant);
    }

    @Override
    public void delisted(XAParticipant participant) {
        manager.delisted(participant);
    }

    @Override
    public void prepare() throws JMSException {
        manager.prepare(message);
    }

    @Override
    public void preCommit() {
        manager.preCommit(message);
    }

    @Override
    public EventEmitter postCommit() {
        manager.postCommit(message);
        // Null tells XAParticipant.commit there is no emitter to fire once all objects have
        // committed.
        return null;
    }

    @Override
    public void preRollback() {
        manager.preRollback(message);
    }

    @Override
    public void postRollback() {
        manager.postRollback(message);
    }

    @Override
    public void afterRollback() {
        manager.afterRollback(message);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + message + "]";
    }
}
