/*
 * Holds a message sent to a temporary destination within a transaction, together with the
 * connection it came through. It acts on only one transaction step: after commit it asks that
 * connection to route the message, naming itself as the handler of the outcome. Every enlistment,
 * prepare and rollback callback is empty, so dropping the message on rollback takes no work. A
 * failed routing is only logged.
 */
package jeus.jms.server.xa;

import javax.jms.JMSException;

import jeus.jms.common.message.MessageContainer;
import jeus.jms.common.util.EventEmitter;
import jeus.jms.common.util.MessageHandler;
import jeus.jms.common.util.log.JeusMessage_JMS5;
import jeus.jms.common.util.log.LogUtils;
import jeus.jms.server.JMSConnection;
import jeus.jms.server.message.ServerMessage;
import jeus.util.logging.JeusLogger;

/**
 * A message sent to a temporary destination inside a transaction. It is never stored: the commit
 * routes it to the client that owns the destination, a rollback drops it.
 */
public class XATemporaryProduction implements XAObject, MessageHandler {
    private static final JeusLogger logger = LogUtils.getLogger(XATemporaryProduction.class);

    private final JMSConnection connection;
    private final ServerMessage message;

    public XATemporaryProduction(JMSConnection connection, ServerMessage message) {
        this.connection = connection;
        this.message = message;
    }

    @Override
    public void enlisted(XAParticipant participant) {
    }

    @Override
    public void delisted(XAParticipant participant) {
    }

    @Override
    public void prepare() {
    }

    @Override
    public void preCommit() {
    }

    @Override
    public EventEmitter postCommit() {
        // Passes this object as the MessageHandler, so the outcome comes back to handleMessage or
        // handleException below.
        connection.sendRoutingRequest(this, message);
        // Returns no event for the caller to emit after commit.
        return null;
    }

    @Override
    public void preRollback() {
    }

    @Override
    public void postRollback() {
    }

    @Override
    public void afterRollback() {
    }

    @Override
    public Object getKey() {
        // Returns no key, unlike the key classes that name a server message id.
        return null;
    }

    @Override
    public XAObjectInfo getInfo() {
        // Takes the destination's local name from the message itself, where the consumption
        // classes take it from their subscription manager.
        return new XAObjectInfo(message.getJMSMessageID(), message.getDestination().getLocalName());
    }

    /**
     * The owner's reply to the routed message; nothing waits for it.
     */
    @Override
    public void handleMessage(MessageContainer reply) {
    }

    @Override
    public void handleException(MessageContainer packet, JMSException e) {
        // Checks the level first, so no log call is made when that level is off.
        if (LogUtils.isLoggable(logger, JeusMessage_JMS5._7701_LEVEL)) {
            LogUtils.log(logger, JeusMessage_JMS5._7701_LEVEL, JeusMessage_JMS5._7701, packet, e);
        }
    }

    @Override
    public String toString() {
        return "XATemporaryProduction[" + message + "]";
    }
}
