// Stand-in for the availability-management API (javax.availability.management), which no registry
// serves: only the members the JMS engine and its availability agents use.
package javax.availability.management;

public enum HealthState {
	HEALTHY, ERROR_TRYING_TO_RECOVER, ERROR_CANNOT_RECOVER
}
