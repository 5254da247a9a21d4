/*
 * Serves as both the queue and the durable subscription status store without persisting anything:
 * every insert, update and delete returns at once, and recovery finds nothing. Both XA recovery
 * calls return null, so a participant rebuilt from a transaction record gets no consumptions from
 * this store.
 */
package jeus.jms.server.store.anonymous;

import jeus.jms.server.message.SubscriptionMessage;
import jeus.jms.server.store.BasePersistenceStore;
import jeus.jms.server.store.DurableSubscriptionMessageStore;
import jeus.jms.server.store.PersistenceStoreManager;
import jeus.jms.server.store.QueueSubscriptionMessageStore;
import jeus.jms.server.xa.XAQueueConsumption;
import jeus.jms.server.xa.XAQueueConsumptionKey;
import jeus.jms.server.xa.XATopicDurableConsumptionKey;
import jeus.jms.server.xa.XATopicDurableSubscription;

/**
 * Keeps nothing, for queue and durable subscriptions alike.
 */
public class AnonymousSubscriptionMessageStore extends BasePersistenceStore implements
		QueueSubscriptionMessageStore, DurableSubscriptionMessageStore {
	public AnonymousSubscriptionMessageStore(PersistenceStoreManager storeManager) {
		// Passes null as the second base argument, as each anonymous store does.
		super(storeManager, null);
	}

	@Override
	public void recover() throws Throwable {
	}

	@Override
	public void insert(SubscriptionMessage message) {
	}

	@Override
	public void insert(boolean sync, SubscriptionMessage message) {
	}

	@Override
	public void insert(SubscriptionMessage[] messages) {
	}

	/**
	 * The next status is ignored along with the message; no status row exists to change.
	 */
	@Override
	public void insert(SubscriptionMessage message, short next) {
	}

	@Override
	public void insert(boolean sync, SubscriptionMessage message, short next) {
	}

	@Override
	public void update(SubscriptionMessage message) {
	}

	@Override
	public void update(boolean sync, SubscriptionMessage message) {
	}

	@Override
	public void update(SubscriptionMessage message, short next) {
	}

	@Override
	public void update(boolean sync, SubscriptionMessage message, short next) {
	}

	@Override
	public void update(SubscriptionMessage[] messages, short next) {
	}

	@Override
	public void delete(SubscriptionMessage message) {
	}

	@Override
	public void delete(boolean sync, SubscriptionMessage message) {
	}

	@Override
	public XAQueueConsumption recoverXAConsumption(XAQueueConsumptionKey key) {
		// Null tells transaction recovery that there is no delivered queue status for the key, so
		// it adds no object to the participant.
		return null;
	}

	@Override
	public XATopicDurableSubscription recoverXAConsumption(XATopicDurableConsumptionKey key) {
		// Likewise for a durable consumption: the null result is skipped when the participant's
		// objects are collected.
		return null;
	}
}
