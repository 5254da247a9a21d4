package jeus.jms.server.manager.policy;

import jeus.jms.server.message.MessageEvent;
import jeus.jms.server.message.ServerMessage;

/**
 * What a destination does with an expired message that no subscription holds.
 */
public enum ExpirationPolicy {
    /** The message is removed from the destination and its store. */
    REMOVE {
        public void onExpire(ServerMessage message) {
            message.onMessageEvent(MessageEvent.REMOVED);
        }
    };

    public abstract void onExpire(ServerMessage message);
}
