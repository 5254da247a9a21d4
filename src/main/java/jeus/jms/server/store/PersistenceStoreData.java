package jeus.jms.server.store;

import java.io.IOException;

import jeus.io.buffer.Buffer;

/**
 * Something a store writes. R is the reference the store hands back for it.
 */
public interface PersistenceStoreData<R> {
    R getStoreReference();

    void setStoreReference(R reference);

    Buffer getContentForStore() throws IOException;
}
