package jeus.jms.server.store;

import jeus.jms.server.manager.TopicDurableSubscription;

public interface DurableSubscriptionStore extends PersistenceStore {
    void insert(TopicDurableSubscription subscription);

    void update(TopicDurableSubscription subscription);

    void delete(TopicDurableSubscription subscription);

    /**
     * Raises the subscription's least valid ID to a fresh message ID and stores it.
     */
    void increaseLeastValidID(TopicDurableSubscription subscription);
}
