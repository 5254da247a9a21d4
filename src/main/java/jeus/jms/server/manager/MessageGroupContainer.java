package jeus.jms.server.manager;

import jeus.jms.server.message.ServerMessage;

/**
 * Gathers the messages of a message group until the group is complete.
 */
public interface MessageGroupContainer {
    /**
     * False when the group refuses the message.
     */
    boolean offer(ServerMessage message, long expirationTime);

    void expire(ServerMessage message);
}
