/*
 * Base server-side session that keeps its consumers and producers in concurrent maps keyed by
 * integer id. It hands out one of two message handlers depending on whether event-driven delivery
 * is enabled. Lookups by id through getConsumer and getProducer never return null, because an
 * unknown id yields a stale placeholder handler instead. Subclasses register and remove members
 * through the protected add and remove methods.
 */
package jeus.jms.server;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import jeus.jms.common.message.MessageContainer;
import jeus.jms.common.util.MessageHandler;
import jeus.jms.common.util.MessageSerialExecutable;
import jeus.util.AtomicBoundedInteger;
import jeus.util.logging.JeusLogger;

public abstract class AbstractSession {

    protected final static JeusLogger logger = JeusLogger.getLogger(AbstractSession.class);

    protected final String sessionName;

    protected final int ackMode;

    protected final int sessionID;

    protected final AtomicBoolean closed = new AtomicBoolean(false);

    protected final AtomicBoundedInteger consumerIDGenerator = AtomicBoundedInteger.getIncrementor();

    protected final Map<Integer, AbstractConsumer> consumerList = new ConcurrentHashMap<>();

    protected final Map<Integer, AbstractProducer> producerList = new ConcurrentHashMap<>();

    protected final MessageSerialExecutable<MessageContainer> internalMessageHandler;

    /**
     * A separate instance from internalMessageHandler, so event-driven and internal traffic go
     * through different handlers.
     */
    protected final MessageSerialExecutable<MessageContainer> eventDrivenHandler;

    protected AbstractSession(int sessionID, String sessionName, int ackMode) {
        this.internalMessageHandler = new JMSSessionMessageHandler();
        this.eventDrivenHandler = new JMSSessionMessageHandler();
        this.sessionID = sessionID;
        this.sessionName = sessionName;
        this.ackMode = ackMode;
    }

    public MessageSerialExecutable<MessageContainer> getMessageHandler(boolean isEventDrivenEnabled) {
        if (isEventDrivenEnabled) {
            return eventDrivenHandler;
        } else
            return internalMessageHandler;
    }

    /**
     * A miss, such as a consumer already removed, creates a new StaleJMSConsumer each time.
     */
    MessageHandler getConsumer(int consumerID) {
        MessageHandler consumer = findConsumer(consumerID);
        if (consumer == null) {
            return new StaleJMSConsumer();
        } else
            return consumer;
    }

    /**
     * A miss returns the shared StaleJMSProducer instance rather than a new object.
     */
    MessageHandler getProducer(int producerID) {
        MessageHandler producer = findProducer(producerID);
        if (producer == null)
            return StaleJMSProducer.getInstance();
        else
            return producer;
    }

    protected MessageHandler findConsumer(int consumerID) {
        return consumerList.get(consumerID);
    }

    protected MessageHandler findProducer(int producerID) {
        return producerList.get(producerID);
    }

    /**
     * Put replaces any existing entry with the same id.
     */
    protected void addConsumer(int consumerID, AbstractConsumer consumer) {
        consumerList.put(consumerID, consumer);
    }

    protected void addProducer(int producerID, AbstractProducer producer) {
        producerList.put(producerID, producer);
    }

    /**
     * Removing an id that is absent does nothing, and later lookups for it get the stale
     * placeholder.
     */
    protected void removeConsumer(int consumerID) {
        consumerList.remove(consumerID);
    }

    protected void removeProducer(int producerID) {
        producerList.remove(producerID);
    }

    @Override
    public String toString() {
        return sessionName;
    }
}
