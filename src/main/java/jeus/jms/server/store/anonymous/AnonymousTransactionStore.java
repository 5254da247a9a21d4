package jeus.jms.server.store.anonymous;

import jeus.jms.server.store.BasePersistenceStore;
import jeus.jms.server.store.PersistenceStoreManager;
import jeus.jms.server.store.TransactionStore;
import jeus.jms.server.xa.XAParticipant;

/**
 * Keeps nothing: no prepared participant outlives the broker.
 */
public class AnonymousTransactionStore extends BasePersistenceStore implements TransactionStore {
	public AnonymousTransactionStore(PersistenceStoreManager storeManager) {
		super(storeManager, null);
	}

	@Override
	public void recover() throws Throwable {
	}

	@Override
	public void insert(XAParticipant participant, byte[] data) {
	}

	@Override
	public void delete(XAParticipant participant) {
	}
}
