// Stand-in for the availability-management API (javax.availability.management), which no registry
// serves: only the members the JMS engine and its availability agents use.
package javax.availability.management;

import java.util.Properties;

public final class AvailabilityAgentFactory {
	/** The property that names the agent class to instantiate. */
	public static final String AGENT_CLASS = "javax.availability.management.AvailabilityAgent";

	private AvailabilityAgentFactory() {
	}

	public static AvailabilityAgent instantiateAvailabilityAgent(Properties config) throws AvailabilityException {
		String name = config.getProperty(AGENT_CLASS);
		if (name == null)
			throw new AvailabilityException("No " + AGENT_CLASS + " is set.");
		try {
			return (AvailabilityAgent) Class.forName(name).newInstance();
		} catch (Exception e) {
			throw new AvailabilityException(e);
		}
	}
}
