package jeus.jms.server.store;

import jeus.io.buffer.Buffer;
import jeus.jms.server.message.ServerMessage;
import jeus.jms.server.xa.XAProduction;
import jeus.jms.server.xa.XAProductionKey;

/**
 * Keeps server messages. T is the key a stored message's content is read back with.
 */
public interface MessageStore<T> extends PersistenceStore {
    long createUniqueEntryID();

    Buffer getContent(T id);

    void insert(ServerMessage message);

    void insert(boolean sync, ServerMessage message);

    void insert(ServerMessage[] messages);

    boolean delete(ServerMessage message);

    boolean delete(boolean sync, ServerMessage message);

    boolean delete(boolean sync, ServerMessage[] messages);

    boolean completed(ServerMessage message);

    boolean completed(boolean sync, ServerMessage message);

    /**
     * Takes a recovered message out of normal recovery as a prepared XA production; null when the
     * message was not recovered.
     */
    XAProduction recoverXAProduction(XAProductionKey key);
}
