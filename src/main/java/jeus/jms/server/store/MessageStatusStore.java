package jeus.jms.server.store;

import jeus.jms.server.manager.MessageStatus;

/**
 * Keeps the status of messages in cluster transit (received from or transmitted to another broker).
 */
public interface MessageStatusStore extends PersistenceStore {
    /**
     * Stores each status's current value, in place of one stored before.
     */
    void store(MessageStatus[] statuses);

    /**
     * Drops the stored status, if any.
     */
    void delete(MessageStatus[] statuses);
}
