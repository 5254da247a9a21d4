/*
 * Stand-in for the host application server's journal store API (jeus.store): receives every live
 * record, in record id order, when the journal starts.
 */
package jeus.store;

import java.nio.ByteBuffer;

public interface StoreRecoveryListener {
    void recovered(StoreRid rid, ByteBuffer data);
}
