// Stand-in for the availability-management API (javax.availability.management), which no registry
// serves: only the members the JMS engine and its availability agents use.
package javax.availability.management;

public class AvailabilityException extends Exception {
	private static final long serialVersionUID = 1L;

	public AvailabilityException(String message) {
		super(message);
	}

	public AvailabilityException(Throwable cause) {
		super(cause);
	}
}
