// Stand-in for the availability-management API (javax.availability.management), which no registry
// serves: only the members the JMS engine and its availability agents use.
package javax.availability.management;

import java.util.Map;

public interface AvailabilityContainerController {
	void init(AvailabilityAgentService service) throws AvailabilityException;

	void activate(ActivationReason reason, Map<String, String> info) throws AvailabilityException;

	void deactivate(DeactivationReason reason) throws AvailabilityException;

	void terminateGracefully(long maxWaitTime) throws AvailabilityException;

	void terminate() throws AvailabilityException;

	HealthState checkHealth() throws AvailabilityException;

	AvailabilityUnitController instantiateAvailabilityUnit(String name, AvailabilityAgentService service)
			throws AvailabilityException;
}
