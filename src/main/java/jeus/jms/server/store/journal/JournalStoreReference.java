/*
 * Pairs a journal record ID with the store part that wrote it. Both are fixed at construction, and
 * the object prints as the record ID alone.
 */
package jeus.jms.server.store.journal;

import jeus.store.StoreRid;

/**
 * A journal record of a journal store part.
 */
public class JournalStoreReference {
	private final JournalPersistenceStore store;
	private final StoreRid rid;

	public JournalStoreReference(JournalPersistenceStore store, StoreRid rid) {
		this.store = store;
		this.rid = rid;
	}

	public StoreRid getId() {
		return rid;
	}

	public JournalPersistenceStore getStore() {
		return store;
	}

	@Override
	public String toString() {
		// String.valueOf prints "null" for a null rid instead of throwing.
		return String.valueOf(rid);
	}
}
