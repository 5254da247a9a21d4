// Stand-in for the availability-management API (javax.availability.management), which no registry
// serves: only the members the JMS engine and its availability agents use.
package javax.availability.management;

public enum ActivationReason {
	START_UP, FAIL_OVER, SWITCH_OVER
}
