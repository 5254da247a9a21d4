/*
 * Gives a session what it needs from its connection: the entry, how long a request may block, and
 * registering or dropping sessions by ID.
 */
package jeus.jms.client.facility.connection;

import javax.jms.Session;

import jeus.jms.client.facility.ClientFacility;
import jeus.jms.common.JMSEntry;

/**
 * A connection as its sessions see it.
 */
public interface ConnectionFacility extends ClientFacility {
	JMSEntry getEntry();

	long getRequestBlockingTime();

	void register(int sessionID, Session session);

	void deregister(int sessionID);
}
