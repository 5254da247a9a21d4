package jeus.jms.server.store;

/**
 * One part of a broker's persistence store. The manager initialises, starts and shuts down every
 * part; a part whose broker is not the local one belongs to a store taken over from a failed broker.
 */
public interface PersistenceStore {
    void init() throws Exception;

    void start() throws Exception;

    void shutdown() throws Exception;

    long createUniqueID();

    String getBrokerName();

    boolean isLocal();

    PersistenceStoreManager getStoreManager();
}
