// Stand-in for the availability-management API (javax.availability.management), which no registry
// serves: only the members the JMS engine and its availability agents use.
package javax.availability.management;

public interface AvailabilityAgentService {
	void reportError(HealthState state);

	void enableHealthchecks();

	void disableHealthchecks();
}
