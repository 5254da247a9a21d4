/*
 * Adds the queue-only XA recovery call to the pass-through subscription store wrapper, so a queue
 * subscription store can be lent out with its lifecycle left to its owner.
 */
package jeus.jms.server.store;

import jeus.jms.server.xa.XAQueueConsumption;
import jeus.jms.server.xa.XAQueueConsumptionKey;

public class QueueSubscriptionMessageStoreWrapper extends SubscriptionMessageStoreWrapper<QueueSubscriptionMessageStore>
        implements QueueSubscriptionMessageStore {
    public QueueSubscriptionMessageStoreWrapper(QueueSubscriptionMessageStore store) {
        super(store);
    }

    public XAQueueConsumption recoverXAConsumption(XAQueueConsumptionKey key) {
        // The key goes straight through, and a null result comes back unchanged.
        return store.recoverXAConsumption(key);
    }
}
