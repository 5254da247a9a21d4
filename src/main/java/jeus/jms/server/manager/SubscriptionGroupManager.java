package jeus.jms.server.manager;

/**
 * Told by a message dispatcher when its consumer starts or stops taking messages asynchronously.
 */
public interface SubscriptionGroupManager {
    void addAsyncConsumer();

    void removeAsyncConsumer();
}
