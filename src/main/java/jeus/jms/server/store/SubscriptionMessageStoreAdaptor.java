package jeus.jms.server.store;

import java.util.List;

import jeus.jms.server.message.SubscriptionMessage;

/**
 * Turns subscription message events into subscription status writes: 1 arrived, 2 received from
 * another broker, 3 transmitted to another broker, 5 delivered, 6 done. A rolled back message is
 * available again (1). Inside an XA phase the store defers the write.
 */
public abstract class SubscriptionMessageStoreAdaptor {
    /**
     * The store for the message, or null when nothing is kept for this subscription.
     */
    protected abstract SubscriptionMessageStore getStore(SubscriptionMessage message);

    private void update(SubscriptionMessage message, short next) {
        SubscriptionMessageStore store = getStore(message);
        if (store != null) {
            store.update(message, next);
        }
    }

    public void arrived(SubscriptionMessage message) {
        SubscriptionMessageStore store = getStore(message);
        if (store != null) {
            store.insert(message, (short) 1);
        }
    }

    public void received(SubscriptionMessage[] messages) {
        for (SubscriptionMessage message : messages) {
            SubscriptionMessageStore store = getStore(message);
            if (store != null) {
                store.insert(message, (short) 2);
            }
        }
    }

    public void received(List<SubscriptionMessage> messages) {
        received(messages.toArray(new SubscriptionMessage[messages.size()]));
    }

    public void arrivedAfterTransmit(SubscriptionMessage message) {
        update(message, (short) 1);
    }

    public void transmitted(SubscriptionMessage message) {
        update(message, (short) 3);
    }

    public void transmitted(SubscriptionMessage[] messages) {
        for (SubscriptionMessage message : messages) {
            update(message, (short) 3);
        }
    }

    public void prepare(SubscriptionMessage message) {
        update(message, (short) 5);
    }

    public void delivered(SubscriptionMessage message) {
        update(message, (short) 5);
    }

    public void delivered(SubscriptionMessage[] messages) {
        for (SubscriptionMessage message : messages) {
            update(message, (short) 5);
        }
    }

    public void done(SubscriptionMessage message) {
        update(message, (short) 6);
    }

    public void rollback(SubscriptionMessage message) {
        update(message, (short) 1);
    }

    public void rollback(SubscriptionMessage[] messages) {
        for (SubscriptionMessage message : messages) {
            update(message, (short) 1);
        }
    }
}
