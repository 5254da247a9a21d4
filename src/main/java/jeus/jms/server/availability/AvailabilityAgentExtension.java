package jeus.jms.server.availability;

import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import javax.availability.management.AvailabilityAgent;
import javax.availability.management.AvailabilityContainerController;
import javax.availability.management.AvailabilityException;

/**
 * An availability agent that listens to the cluster through an AvailabilityEntry and keeps, in the
 * entry's cache, which servers each recoverer is recovering.
 */
public interface AvailabilityAgentExtension extends AvailabilityAgent, AvailabilityEventListener {
	void init(AvailabilityContainerController controller, ExecutorService executor, Properties configuration)
			throws AvailabilityException;

	AvailabilityContainerController getContainerController();

	void setAvailabilityEntry(AvailabilityEntry entry);

	Set<String> getRecoveringList(String recoverer);

	void addRecoveringInfo(String recoverer, String recoveree) throws AvailabilityException;

	void removeRecoveringInfo(String recoverer, String recoveree) throws AvailabilityException;
}
