package jeus.jms.server.message;

import java.util.Map;

import javax.jms.JMSException;

import jeus.jms.server.manager.AbstractSubscriptionManager;

/**
 * Hands each message of a shared subscription to one of the managers that share it.
 */
public abstract class MessageDistributor<T> {

    /**
     * Returns false when no manager can take the message now, so it stays where it was.
     */
    public abstract boolean distribute(T message) throws JMSException;

    /**
     * Called after the set of managers changed.
     */
    public abstract void updated();

    /**
     * Round robin over the inner managers of a shared subscription: the message goes to the next
     * one that is dispatchable, as an arrival on that manager.
     */
    public static class SharedDistributor extends MessageDistributor<SubscriptionMessage> {
        private final Map<Long, AbstractSubscriptionManager> managers;
        private volatile AbstractSubscriptionManager[] snapshot;
        private int next;

        public SharedDistributor(Map<Long, AbstractSubscriptionManager> managers) {
            this.managers = managers;
            updated();
        }

        @Override
        public void updated() {
            snapshot = managers.values().toArray(new AbstractSubscriptionManager[0]);
        }

        @Override
        public synchronized boolean distribute(SubscriptionMessage message) throws JMSException {
            AbstractSubscriptionManager[] current = snapshot;
            for (int i = 0; i < current.length; i++) {
                int index = (next + i) % current.length;
                if (current[index].isDispatchable()) {
                    next = index + 1;
                    current[index].onSubscriptionEvent(message, SubscriptionEvent.ARRIVED);
                    return true;
                }
            }
            return false;
        }
    }
}
