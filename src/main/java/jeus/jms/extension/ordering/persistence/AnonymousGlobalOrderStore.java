/*
 * A global order store that persists nothing: recovery, insert and delete all do nothing, so any
 * statuses passed to it are dropped.
 */
package jeus.jms.extension.ordering.persistence;

import java.util.List;

import jeus.jms.extension.ordering.GlobalOrderStatus;
import jeus.jms.server.store.BasePersistenceStore;
import jeus.jms.server.store.PersistenceStoreManager;

/**
 * Keeps nothing.
 */
public class AnonymousGlobalOrderStore extends BasePersistenceStore implements GlobalOrderStore {
	public AnonymousGlobalOrderStore(PersistenceStoreManager storeManager) {
		super(storeManager, null);
	}

	@Override
	public void recover() throws Throwable {
	}

	/**
	 * Lists passed in are ignored; nothing is kept to recover later.
	 */
	public void insert(List<GlobalOrderStatus> statuses) {
	}

	public void delete(List<GlobalOrderStatus> statuses) {
	}
}
