package jeus.jms.server.store;

import jeus.jms.server.xa.XATopicDurableConsumptionKey;
import jeus.jms.server.xa.XATopicDurableSubscription;

public interface DurableSubscriptionMessageStore extends SubscriptionMessageStore {
    /**
     * Takes a recovered delivered durable status out of recovery as a prepared XA consumption; null
     * when there is none.
     */
    XATopicDurableSubscription recoverXAConsumption(XATopicDurableConsumptionKey key);
}
