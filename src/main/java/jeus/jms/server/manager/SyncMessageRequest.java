package jeus.jms.server.manager;

import jeus.jms.server.message.ServerMessage;

/**
 * A receiver waiting for one message of a dispatch queue. The queue hands it the first message it
 * selects while it is valid and not timed out; invalidate() claims it, so only one message is
 * handed to it.
 */
public interface SyncMessageRequest<T extends ServerMessage> {
    void execute(T message);

    boolean isValid();

    boolean isWait();

    boolean isSelected(ServerMessage message);

    boolean checkTimeout();

    long getTimeout();

    boolean invalidate();
}
