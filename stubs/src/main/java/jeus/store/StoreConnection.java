/*
 * Stand-in for the host application server's journal store API (jeus.store): a named handle on a
 * journal store.
 */
package jeus.store;

import java.nio.ByteBuffer;

public interface StoreConnection {
    void registerRecoveryListener(StoreRecoveryListener listener);

    /**
     * A record that is not persistent is dropped when the journal starts again.
     */
    StoreRid insert(boolean sync, boolean persistent, ByteBuffer[] data) throws StoreException;

    void batchInsert(InsertUnit[] units) throws StoreException;

    void batchDelete(StoreRid[] rids) throws StoreException;

    /**
     * Inserts and deletes written all-or-nothing; each InsertUnit gets its rid.
     */
    void batch(DataUnit[] units) throws StoreException;

    void delete(StoreRid rid) throws StoreException;

    /**
     * The record's bytes, positioned at 0.
     */
    ByteBuffer read(StoreRid rid) throws StoreException;

    void close();
}
