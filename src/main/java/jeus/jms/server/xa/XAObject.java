package jeus.jms.server.xa;

import javax.jms.JMSException;

import jeus.jms.common.util.EventEmitter;

/**
 * One piece of work of a transaction: a produced message or an acknowledged one. XAParticipant
 * runs the phases of all its objects in order: prepare, then preCommit and postCommit, or
 * preRollback, postRollback and afterRollback.
 */
public interface XAObject {
    /**
     * Called when the object joins the participant, and again on delisted when the transaction
     * ends. The destination or subscription refuses to be removed in between.
     */
    void enlisted(XAParticipant participant);

    void delisted(XAParticipant participant);

    void prepare() throws JMSException;

    void preCommit();

    /**
     * Returns an emitter to fire once every object has committed, or null.
     */
    EventEmitter postCommit();

    void preRollback();

    void postRollback();

    void afterRollback();

    /**
     * The key under which the transaction store records this object, or null when it is not
     * recorded.
     */
    Object getKey();

    XAObjectInfo getInfo();
}
