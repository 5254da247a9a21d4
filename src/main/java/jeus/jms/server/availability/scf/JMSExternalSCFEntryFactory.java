/*
 * Factory hook that creates a new JMSExternalSCFEntry wrapping the given source object on each
 * call.
 */
package jeus.jms.server.availability.scf;

import jeus.jms.server.availability.AvailabilityEntry;
import jeus.jms.server.availability.AvailabilityEntryFactory;

public class JMSExternalSCFEntryFactory extends AvailabilityEntryFactory {
	@Override
	public AvailabilityEntry createClusterEntry(Object source) {
		return new JMSExternalSCFEntry(source);
	}
}
