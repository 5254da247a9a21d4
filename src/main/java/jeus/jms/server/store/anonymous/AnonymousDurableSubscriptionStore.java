/*
 * Serves as the durable subscription store without persisting anything: recovery, insert, update
 * and delete return at once, so subscriptions exist only in memory.
 */
package jeus.jms.server.store.anonymous;

import jeus.jms.server.manager.TopicDurableSubscription;
import jeus.jms.server.store.BasePersistenceStore;
import jeus.jms.server.store.DurableSubscriptionStore;
import jeus.jms.server.store.PersistenceStoreManager;

/**
 * Keeps nothing; only hands out subscription IDs and raises least valid IDs in memory.
 */
public class AnonymousDurableSubscriptionStore extends BasePersistenceStore implements DurableSubscriptionStore {
	public AnonymousDurableSubscriptionStore(PersistenceStoreManager storeManager) {
		super(storeManager, null);
	}

	@Override
	public void recover() throws Throwable {
	}

	@Override
	public void insert(TopicDurableSubscription subscription) {
	}

	@Override
	public void update(TopicDurableSubscription subscription) {
	}

	@Override
	public void delete(TopicDurableSubscription subscription) {
	}

	@Override
	public void increaseLeastValidID(TopicDurableSubscription subscription) {
		// The new least valid ID is a fresh ID from the message store, the same source the
		// anonymous destination store uses; nothing is written.
		subscription.setLeastValidID(storeManager.getMessageStore().createUniqueID());
	}
}
