/*
 * Passes each transaction phase for one produced message on to its destination manager, and
 * reports enlistment and delisting of the participant to that destination. The destination's
 * postCommit result is handed back, so the participant fires it after every object has committed
 * and been delisted. The key and info are built from the message's ids.
 */
package jeus.jms.server.xa;

import javax.jms.JMSException;

import jeus.jms.common.util.EventEmitter;
import jeus.jms.server.manager.DestinationManager;
import jeus.jms.server.message.ServerMessage;

/**
 * A message produced inside a transaction. It is stored at prepare and handed to its destination
 * at commit; a rollback removes it again.
 */
public class XAProduction implements XAObject {
    private final ServerMessage message;
    private final DestinationManager destination;

    public XAProduction(ServerMessage message, DestinationManager destination) {
        this.message = message;
        this.destination = destination;
    }

    @Override
    public void enlisted(XAParticipant participant) {
        destination.enlisted(participant);
    }

    @Override
    public void delisted(XAParticipant participant) {
        destination.delisted(participant);
    }

    @Override
    public void prepare() throws JMSException {
        destination.prepare(false, message);
    }

    @Override
    public void preCommit() {
        destination.preCommit(message);
    }

    @Override
    public EventEmitter postCommit() {
        // The returned emitter is fired by XAParticipant.commit only after all objects' postCommit
        // calls and the delisting.
        return destination.postCommit(message);
    }

    @Override
    public void preRollback() {
        destination.preRollback(message);
    }

    @Override
    public void postRollback() {
        destination.postRollback(message);
    }

    @Override
    public void afterRollback() {
    }

    @Override
    public Object getKey() {
        // A new key object is built from the message id on every call.
        return new XAProductionKey(message.getId());
    }

    @Override
    public XAObjectInfo getInfo() {
        // Uses the JMS message id and destination name, so the console can show where the pending
        // message goes.
        return new XAProductionInfo(message.getJMSMessageID(), destination.getDestinationName());
    }

    @Override
    public String toString() {
        return "XAProduction[" + message + "]";
    }
}
