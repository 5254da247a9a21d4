package jeus.jms.server.store;

import jeus.jms.server.xa.XAParticipant;

/**
 * Keeps prepared XA participants until they are committed or rolled back; at start each one is
 * rebuilt and handed to the transaction manager.
 */
public interface TransactionStore extends PersistenceStore {
    void insert(XAParticipant participant, byte[] data);

    void delete(XAParticipant participant);
}
