package jeus.jms.server.manager;

import java.util.List;

import jeus.jms.server.mbean.MessageGroupInfo;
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

    /**
     * The groups still gathering; a group expires expirationTime ms after it began (none if not positive).
     */
    List<MessageGroupInfo> getMessageGroupInfo(long expirationTime);
}
