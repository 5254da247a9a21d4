/*
 * Forwards every subscription status call and every identity call to one wrapped store, while
 * init, start and shutdown do nothing. The wrapped store is set once in the constructor and never
 * replaced, so whoever owns it must still run its lifecycle. Subclasses add calls for their own
 * role through the protected field.
 */
package jeus.jms.server.store;

import jeus.jms.server.message.SubscriptionMessage;

/**
 * Lends a store that already fills another role to this one: the data calls go through, while
 * init, start and shutdown are left to the role that owns the store.
 */
public abstract class SubscriptionMessageStoreWrapper<S extends SubscriptionMessageStore> implements
        SubscriptionMessageStore {
    /**
     * Protected and typed S, so a subclass can forward its extra calls without a cast.
     */
    protected final S store;

    protected SubscriptionMessageStoreWrapper(S store) {
        this.store = store;
    }

    /**
     * Runs nothing on the wrapped store, so calling it alongside the owner's init does not
     * initialise that store twice.
     */
    public void init() {
    }

    public void start() {
    }

    public void shutdown() {
    }

    public long createUniqueID() {
        return store.createUniqueID();
    }

    public String getBrokerName() {
        return store.getBrokerName();
    }

    public boolean isLocal() {
        return store.isLocal();
    }

    /**
     * Returns the wrapped store's manager, so lookups made through this wrapper reach the same
     * stores as the owner's.
     */
    public PersistenceStoreManager getStoreManager() {
        return store.getStoreManager();
    }

    public void insert(SubscriptionMessage message) {
        store.insert(message);
    }

    public void insert(boolean sync, SubscriptionMessage message) {
        store.insert(sync, message);
    }

    public void insert(SubscriptionMessage[] messages) {
        store.insert(messages);
    }

    public void insert(SubscriptionMessage message, short next) {
        store.insert(message, next);
    }

    public void insert(boolean sync, SubscriptionMessage message, short next) {
        store.insert(sync, message, next);
    }

    public void update(SubscriptionMessage message) {
        store.update(message);
    }

    public void update(boolean sync, SubscriptionMessage message) {
        store.update(sync, message);
    }

    /**
     * The next status is passed on unchanged; the wrapped store decides what each value means.
     */
    public void update(SubscriptionMessage message, short next) {
        store.update(message, next);
    }

    public void update(boolean sync, SubscriptionMessage message, short next) {
        store.update(sync, message, next);
    }

    public void update(SubscriptionMessage[] messages, short next) {
        store.update(messages, next);
    }

    public void delete(SubscriptionMessage message) {
        store.delete(message);
    }

    public void delete(boolean sync, SubscriptionMessage message) {
        store.delete(sync, message);
    }

    @Override
    public String toString() {
        // Shows the concrete wrapper class followed by the wrapped store's own text in brackets.
        return getClass().getSimpleName() + "[" + store + "]";
    }
}
