package jeus.jms.server.manager;

import jeus.jms.server.message.SubscriptionMessage;

/**
 * Keeps subscription managers by ID and serves shared sync requests.
 */
public interface SubscriptionManagerRegistry {
	public void addSubscriptionManager(SubscriptionManager manager);

	public void removeSubscriptionManager(long subscriptionID);

	/**
	 * Returns the dispatched message. Callers treat null as nothing dispatched.
	 */
	public SubscriptionMessage handleSyncRequest(SharedSubscriptionSyncMessageRequest request);
}
