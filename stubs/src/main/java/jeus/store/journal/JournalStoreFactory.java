/*
 * Stand-in for the host application server's journal store (jeus.store.journal): creates the
 * configuration and the file journal.
 */
package jeus.store.journal;

import jeus.store.StoreFactory;

public class JournalStoreFactory extends StoreFactory {
    public JournalStoreConfig createStoreConfig(String baseDir) {
        return new JournalStoreConfig(baseDir);
    }

    public JournalStore createStore(JournalStoreConfig config) {
        return new JournalStore(config);
    }
}
