/*
 * Stand-in for the host application server's journal store API (jeus.store): the id of one
 * journal record.
 */
package jeus.store;

import java.io.Serializable;

public final class StoreRid implements Comparable<StoreRid>, Serializable {
    private final long id;

    public StoreRid(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    @Override
    public int compareTo(StoreRid other) {
        return Long.compare(id, other.id);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof StoreRid && ((StoreRid) obj).id == id;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }

    @Override
    public String toString() {
        return "rid:" + id;
    }
}
