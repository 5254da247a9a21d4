/*
 * Describes a durable-subscription message acknowledged inside a transaction to the transaction
 * record. It is keyed by both message and subscription, so one topic message can be recorded once
 * for each durable subscription.
 */
package jeus.jms.server.xa;

import jeus.jms.server.manager.TopicDurableSubscriptionManager;
import jeus.jms.server.message.SubscriptionMessage;

/**
 * A message of a durable subscription acknowledged inside a transaction.
 */
public class XATopicDurableSubscription extends XAConsumption {
    public XATopicDurableSubscription(TopicDurableSubscriptionManager manager, SubscriptionMessage message) {
        super(manager, message);
    }

    @Override
    public Object getKey() {
        return new XATopicDurableConsumptionKey(message.getId(), manager.getId());
    }

    @Override
    public XAObjectInfo getInfo() {
        // Returns a plain XAObjectInfo, where the queue case uses its own info subclass.
        return new XAObjectInfo(message.getJMSMessageID(), manager.getDestinationName());
    }
}
