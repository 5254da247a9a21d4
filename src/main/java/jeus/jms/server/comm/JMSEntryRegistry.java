package jeus.jms.server.comm;

import javax.jms.JMSException;

import jeus.jms.server.JMSClientEntry;
import jeus.jms.server.JMSRemoteClientEntry;

/**
 * Where client entries are registered and looked up by id.
 */
public interface JMSEntryRegistry {
	boolean registerClientEntry(JMSClientEntry entry);

	boolean deregisterClientEntry(JMSClientEntry entry);

	boolean registerRemoteClientEntry(JMSRemoteClientEntry entry);

	boolean deregisterRemoteClientEntry(JMSRemoteClientEntry entry);

	/**
	 * Returns null when no entry has the id.
	 */
	JMSClientEntry findClientEntry(long entryID);

	/**
	 * Throws when no entry has the id.
	 */
	JMSClientEntry getClientEntry(long entryID) throws JMSException;

	JMSRemoteClientEntry findRemoteClientEntry(long entryID);
}
