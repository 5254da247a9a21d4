// Stand-in for the availability-management API (javax.availability.management), which no registry
// serves: only the members the JMS engine and its availability agents use.
package javax.availability.management;

import java.util.concurrent.ExecutorService;

public interface AvailabilityAgent {
	void init(AvailabilityContainerController controller, ExecutorService executor) throws AvailabilityException;

	void terminate() throws AvailabilityException;
}
