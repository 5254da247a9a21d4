/*
 * Routes the subscription messages of one durable subscription to the single durable store given
 * at construction. The manager is kept only to name the adaptor in toString.
 */
package jeus.jms.server.store;

import jeus.jms.server.manager.TopicDurableSubscriptionManager;
import jeus.jms.server.message.SubscriptionMessage;

public class DurableSubscriptionMessageStoreAdaptor extends SubscriptionMessageStoreAdaptor {
    private final DurableSubscriptionMessageStore store;

    private final TopicDurableSubscriptionManager manager;

    public DurableSubscriptionMessageStoreAdaptor(DurableSubscriptionMessageStore store,
            TopicDurableSubscriptionManager manager) {
        this.store = store;
        this.manager = manager;
    }

    /**
     * The message is ignored: every message of this adaptor goes to the same store.
     */
    @Override
    protected SubscriptionMessageStore getStore(SubscriptionMessage message) {
        return store;
    }

    @Override
    public String toString() {
        return "DurableSubscriptionMessageStoreAdaptor[" + manager + "]";
    }
}
