package jeus.jms.server.store;

import jeus.jms.server.message.SubscriptionMessage;

/**
 * Keeps the status of each subscription's view of a message. The short argument is the status to
 * store in place of the message's current one.
 */
public interface SubscriptionMessageStore extends PersistenceStore {
    void insert(SubscriptionMessage message);

    void insert(boolean sync, SubscriptionMessage message);

    void insert(SubscriptionMessage[] messages);

    void insert(SubscriptionMessage message, short next);

    void insert(boolean sync, SubscriptionMessage message, short next);

    void update(SubscriptionMessage message);

    void update(boolean sync, SubscriptionMessage message);

    void update(SubscriptionMessage message, short next);

    void update(boolean sync, SubscriptionMessage message, short next);

    void update(SubscriptionMessage[] messages, short next);

    void delete(SubscriptionMessage message);

    void delete(boolean sync, SubscriptionMessage message);
}
