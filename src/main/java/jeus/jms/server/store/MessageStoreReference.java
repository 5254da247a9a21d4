package jeus.jms.server.store;

import jeus.io.buffer.Buffer;

/**
 * Where a stored message's content can be read back from.
 */
public interface MessageStoreReference {
    Buffer getContent();

    MessageStore getStore();
}
