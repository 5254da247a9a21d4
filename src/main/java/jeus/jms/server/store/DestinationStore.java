package jeus.jms.server.store;

import jeus.jms.common.destination.DestinationIdentity;
import jeus.jms.common.destination.JeusDestination;

public interface DestinationStore extends PersistenceStore {
    void insert(JeusDestination destination);

    void invalidate(JeusDestination destination);

    /**
     * Raises the destination's least valid ID to a fresh message ID and stores it.
     */
    void increaseLeastValidID(JeusDestination destination);

    void delete(JeusDestination destination);

    /**
     * True for a destination read back from the store that is no longer valid.
     */
    boolean isInvalid(DestinationIdentity destination);
}
