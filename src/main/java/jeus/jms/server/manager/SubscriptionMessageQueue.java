/*
 * Keeps SubscriptionMessages keyed by MessageID in a LinkedHashMap, in first-insertion order, with
 * every method synchronized on the instance.
 */
package jeus.jms.server.manager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jeus.jms.common.message.MessageID;
import jeus.jms.server.message.SubscriptionMessage;

/**
 * Subscription messages held by id in arrival order (those of a durable subscription transmitted
 * to another broker until the transfer ends).
 */
public class SubscriptionMessageQueue {
    private final Map<MessageID, SubscriptionMessage> messages = new LinkedHashMap<MessageID, SubscriptionMessage>();

    public synchronized void enqueueMessage(SubscriptionMessage message) {
        // A repeated id replaces the stored message but keeps its earlier place in the order.
        messages.put(message.getMessageID(), message);
    }

    public synchronized void enqueueMessages(SubscriptionMessage[] messages) {
        for (SubscriptionMessage message : messages)
            enqueueMessage(message);
    }

    public synchronized SubscriptionMessage removeMessage(MessageID messageID) {
        // Null when the id is not held.
        return messages.remove(messageID);
    }

    public synchronized List<SubscriptionMessage> getQueueAsList() {
        // A copy taken under the lock; later changes do not show in it.
        return new ArrayList<SubscriptionMessage>(messages.values());
    }

    public synchronized int getSize() {
        return messages.size();
    }
}
