/*
 * Serves as the destination store without persisting anything: recovery, insert, invalidate and
 * delete return at once, and no destination is reported invalid.
 */
package jeus.jms.server.store.anonymous;

import jeus.jms.common.destination.DestinationIdentity;
import jeus.jms.common.destination.JeusDestination;
import jeus.jms.server.store.BasePersistenceStore;
import jeus.jms.server.store.DestinationStore;
import jeus.jms.server.store.PersistenceStoreManager;

/**
 * Keeps nothing; only hands out destination IDs and raises least valid IDs in memory.
 */
public class AnonymousDestinationStore extends BasePersistenceStore implements DestinationStore {
	public AnonymousDestinationStore(PersistenceStoreManager storeManager) {
		super(storeManager, null);
	}

	@Override
	public void recover() throws Throwable {
	}

	@Override
	public void insert(JeusDestination destination) {
	}

	@Override
	public void invalidate(JeusDestination destination) {
	}

	@Override
	public void increaseLeastValidID(JeusDestination destination) {
		// The new least valid ID comes from the message store's createUniqueID, so it is drawn
		// from the same source as the message store's IDs; nothing is written.
		destination.setLeastValidID(storeManager.getMessageStore().createUniqueID());
	}

	@Override
	public void delete(JeusDestination destination) {
	}

	@Override
	public boolean isInvalid(DestinationIdentity destination) {
		// False for every destination, since invalidate keeps nothing that could be checked.
		return false;
	}
}
