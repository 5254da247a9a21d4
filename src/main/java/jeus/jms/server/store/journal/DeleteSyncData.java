package jeus.jms.server.store.journal;

import jeus.jms.server.store.PersistenceStore;
import jeus.store.StoreRid;

/**
 * A journal record delete deferred to the end of an XA phase; the store tells which journal holds
 * the record.
 */
public interface DeleteSyncData {
	StoreRid getRid();

	PersistenceStore getStore();

	void succeed(StoreRid rid);

	void failed(Throwable e);
}
