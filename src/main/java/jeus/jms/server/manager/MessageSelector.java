package jeus.jms.server.manager;

import jeus.jms.server.message.ServerMessage;

/**
 * Decides which messages a subscription takes.
 */
public interface MessageSelector {
    boolean isSelected(ServerMessage message);
}
