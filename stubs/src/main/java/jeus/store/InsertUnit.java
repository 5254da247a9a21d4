/*
 * Stand-in for the host application server's journal store API (jeus.store): a record to append in
 * a batch; the batch fills in its rid.
 */
package jeus.store;

import java.nio.ByteBuffer;

public class InsertUnit extends DataUnit {
    private final ByteBuffer[] data;

    public InsertUnit(ByteBuffer[] data) {
        this.data = data;
    }

    public ByteBuffer[] getData() {
        return data;
    }
}
