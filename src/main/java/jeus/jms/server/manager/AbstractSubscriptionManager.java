/*
 * Keeps the subscription given at construction in a final field and returns it from
 * getSubscription as T, so subclasses need no cast.
 */
package jeus.jms.server.manager;

/**
 * A subscription manager with its typed subscription.
 */
public abstract class AbstractSubscriptionManager<T extends AbstractSubscription> extends SubscriptionManager {
    protected final T subscription;

    protected AbstractSubscriptionManager(T subscription) {
        this.subscription = subscription;
    }

    @Override
    public T getSubscription() {
        return subscription;
    }
}
