package jeus.jms.server.manager;

import jeus.jms.common.destination.JeusDestination;

/**
 * What a subscription is made of: its id, the destination it takes messages from, its selector
 * and whether it refuses messages of its own connection.
 */
public abstract class AbstractSubscription {
    protected long id;
    protected transient DestinationManager destinationManager;
    protected String selector;
    protected boolean noLocal;

    protected AbstractSubscription() {
    }

    protected AbstractSubscription(long id, DestinationManager destinationManager, String selector, boolean noLocal) {
        this.id = id;
        this.destinationManager = destinationManager;
        this.selector = selector;
        this.noLocal = noLocal;
    }

    public long getId() {
        return id;
    }

    public DestinationManager getDestinationManager() {
        return destinationManager;
    }

    public JeusDestination getDestination() {
        return destinationManager.getDestination();
    }

    public String getSelector() {
        return selector;
    }

    public boolean isNoLocal() {
        return noLocal;
    }

    public void setNoLocal(boolean noLocal) {
        this.noLocal = noLocal;
    }

    public String toString() {
        return "Subscription {" + id + ':' + (selector == null ? "" : selector) + "::" + destinationManager + '}';
    }
}
