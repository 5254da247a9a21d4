package jeus.jms.server.availability;

import jeus.jms.common.message.admin.AdminMessage;

/**
 * Receives membership events and the cluster messages that no callback takes.
 */
public interface AvailabilityEventListener {
	void reportJoin(String serverName);

	void reportLeaving(String serverName);

	void reportFailure(String serverName);

	void reportLeaderChange(String serverName);

	void receiveMessage(String serverName, AdminMessage message);
}
