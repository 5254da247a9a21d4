/*
 * Stand-in for the host application server's journal store API (jeus.store): looks up a store
 * factory by kind; only "journal" is served.
 */
package jeus.store;

import jeus.store.journal.JournalStoreFactory;

public abstract class StoreFactory {
    public static StoreFactory getStoreFactory(String kind) throws StoreException {
        if ("journal".equals(kind)) {
            return new JournalStoreFactory();
        }
        throw new StoreException("unknown store kind: " + kind);
    }
}
