/*
 * Stand-in for the host application server's journal store API (jeus.store): one operation of an
 * atomic journal batch.
 */
package jeus.store;

public abstract class DataUnit {
    private StoreRid rid;

    public StoreRid getRid() {
        return rid;
    }

    public void setRid(StoreRid rid) {
        this.rid = rid;
    }
}
