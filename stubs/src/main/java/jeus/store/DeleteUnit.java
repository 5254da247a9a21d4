/*
 * Stand-in for the host application server's journal store API (jeus.store): a record to delete in
 * a batch.
 */
package jeus.store;

public class DeleteUnit extends DataUnit {
    public DeleteUnit(StoreRid rid) {
        setRid(rid);
    }
}
