/*
 * Wraps a durable subscription store, passing the XA consumption recovery straight to the wrapped
 * store; the other calls are handled by the generic wrapper.
 */
package jeus.jms.server.store;

import jeus.jms.server.xa.XATopicDurableConsumptionKey;
import jeus.jms.server.xa.XATopicDurableSubscription;

public class DurableSubscriptionMessageStoreWrapper extends SubscriptionMessageStoreWrapper<DurableSubscriptionMessageStore>
        implements DurableSubscriptionMessageStore {
    public DurableSubscriptionMessageStoreWrapper(DurableSubscriptionMessageStore store) {
        super(store);
    }

    /**
     * Returns exactly what the wrapped store returns.
     */
    public XATopicDurableSubscription recoverXAConsumption(XATopicDurableConsumptionKey key) {
        return store.recoverXAConsumption(key);
    }
}
