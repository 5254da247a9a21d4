/*
 * Gives a non-durable topic subscription an adaptor whose store lookup yields null for every
 * message, so each status event the base adaptor receives is dropped before any store is called.
 */
package jeus.jms.server.store;

import jeus.jms.server.manager.TopicNonDurableSubscriptionManager;
import jeus.jms.server.message.SubscriptionMessage;

/**
 * A non-durable subscription ends with its consumer, so none of its statuses is kept.
 */
public class NonDurableSubscriptionMessageStoreAdaptor extends SubscriptionMessageStoreAdaptor {
    private final TopicNonDurableSubscriptionManager manager;

    public NonDurableSubscriptionMessageStoreAdaptor(TopicNonDurableSubscriptionManager manager) {
        this.manager = manager;
    }

    @Override
    protected SubscriptionMessageStore getStore(SubscriptionMessage message) {
        // Null makes each base adaptor method skip its insert or update.
        return null;
    }

    @Override
    public String toString() {
        return "NonDurableSubscriptionMessageStoreAdaptor[" + manager + "]";
    }
}
