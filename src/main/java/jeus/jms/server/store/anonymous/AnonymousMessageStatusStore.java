/*
 * Serves as the message status store without persisting anything; store and delete return at once,
 * and recovery reads nothing, so statuses of messages in cluster transit are not restored after a
 * restart.
 */
package jeus.jms.server.store.anonymous;

import jeus.jms.server.manager.MessageStatus;
import jeus.jms.server.store.BasePersistenceStore;
import jeus.jms.server.store.MessageStatusStore;
import jeus.jms.server.store.PersistenceStoreManager;

/**
 * Keeps nothing.
 */
public class AnonymousMessageStatusStore extends BasePersistenceStore implements MessageStatusStore {
	public AnonymousMessageStatusStore(PersistenceStoreManager storeManager) {
		super(storeManager, null);
	}

	@Override
	public void recover() throws Throwable {
	}

	@Override
	public void store(MessageStatus[] statuses) {
	}

	@Override
	public void delete(MessageStatus[] statuses) {
	}
}
