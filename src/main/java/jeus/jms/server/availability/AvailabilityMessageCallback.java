package jeus.jms.server.availability;

import jeus.jms.common.message.admin.AdminMessage;

/**
 * Handles the cluster messages of one opcode in place of the event listeners.
 */
public interface AvailabilityMessageCallback {
	void processMessage(String serverName, AdminMessage message, AvailabilityEntry entry);
}
