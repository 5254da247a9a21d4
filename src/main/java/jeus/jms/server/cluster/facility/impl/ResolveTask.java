package jeus.jms.server.cluster.facility.impl;

import jeus.jms.server.JMSEngine;
import jeus.jms.server.availability.AvailabilityEntry;

/**
 * Settles, after a restart, the messages that were in transit between servers. Registered before
 * the cluster manager starts and run when it does.
 */
public abstract class ResolveTask implements Runnable {
	protected AvailabilityEntry getEntry() {
		return JMSEngine.getJMSAvailabilityEntry();
	}
}
