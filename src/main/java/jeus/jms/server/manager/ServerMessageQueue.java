/*
 * Keeps ServerMessages keyed by MessageID in a LinkedHashMap, so lists come out in first-insertion
 * order. Every method synchronizes on the instance, so each call sees and changes the map as one
 * step.
 */
package jeus.jms.server.manager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jeus.jms.common.message.MessageID;
import jeus.jms.server.message.ServerMessage;

/**
 * Messages held by id in arrival order (e.g. those received from or transmitted to another
 * broker until the transfer ends).
 */
public class ServerMessageQueue {
    private final Map<MessageID, ServerMessage> messages = new LinkedHashMap<MessageID, ServerMessage>();

    public synchronized void enqueueMessage(ServerMessage message) {
        // A message whose id is already held replaces the stored one but keeps its original
        // position in the order.
        messages.put(message.getMessageID(), message);
    }

    public synchronized void enqueueMessages(ServerMessage[] messages) {
        // The whole batch is added under one lock hold; the nested synchronized call re-enters the
        // same monitor.
        for (ServerMessage message : messages)
            enqueueMessage(message);
    }

    public synchronized ServerMessage removeMessage(MessageID messageID) {
        return messages.remove(messageID);
    }

    public synchronized boolean containsMessage(MessageID messageID) {
        return messages.containsKey(messageID);
    }

    public synchronized List<ServerMessage> getQueueAsList() {
        // A copy: later enqueues or removals do not change the returned list.
        return new ArrayList<ServerMessage>(messages.values());
    }

    public synchronized List<ServerMessage> removeQueuedMessages() {
        // Copy and clear happen under one lock, so no message enqueued between them can be dropped
        // unseen.
        List<ServerMessage> removed = getQueueAsList();
        messages.clear();
        return removed;
    }

    public synchronized int getSize() {
        return messages.size();
    }
}
