package jeus.jms.server.store;

import jeus.jms.server.xa.XAQueueConsumption;
import jeus.jms.server.xa.XAQueueConsumptionKey;

public interface QueueSubscriptionMessageStore extends SubscriptionMessageStore {
    /**
     * Takes a recovered delivered queue status out of recovery as a prepared XA consumption; null
     * when there is none.
     */
    XAQueueConsumption recoverXAConsumption(XAQueueConsumptionKey key);
}
