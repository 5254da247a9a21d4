package jeus.jms.server.store;

import jeus.jms.server.manager.QueueSubscriptionManager;
import jeus.jms.server.message.SubscriptionMessage;

/**
 * A queue subscription's statuses go to the store holding each message, which may be a store taken
 * over from a failed broker.
 */
public class QueueSubscriptionMessageStoreAdaptor extends SubscriptionMessageStoreAdaptor {
    private final QueueSubscriptionManager manager;

    public QueueSubscriptionMessageStoreAdaptor(QueueSubscriptionManager manager) {
        this.manager = manager;
    }

    @Override
    protected SubscriptionMessageStore getStore(SubscriptionMessage message) {
        return message.getStore().getStoreManager().getQueueSubscriptionMessageStore();
    }

    @Override
    public String toString() {
        return "QueueSubscriptionMessageStoreAdaptor[" + manager + "]";
    }
}
