/*
 * Describes a queue message acknowledged inside a transaction to the transaction record. Its key
 * is the message's server id, and its info pairs the JMS message id with the destination name
 * taken from the subscription manager.
 */
package jeus.jms.server.xa;

import jeus.jms.server.manager.QueueSubscriptionManager;
import jeus.jms.server.message.SubscriptionMessage;

/**
 * A queue message acknowledged inside a transaction.
 */
public class XAQueueConsumption extends XAConsumption {
    public XAQueueConsumption(QueueSubscriptionManager manager, SubscriptionMessage message) {
        super(manager, message);
    }

    @Override
    public Object getKey() {
        // Builds a new key object on each call; keys for the same message still compare equal by
        // id.
        return new XAQueueConsumptionKey(message.getId());
    }

    @Override
    public XAObjectInfo getInfo() {
        return new XAQueueConsumptionInfo(message.getJMSMessageID(), manager.getDestinationName());
    }
}
