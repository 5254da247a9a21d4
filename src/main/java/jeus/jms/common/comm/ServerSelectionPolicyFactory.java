/*
 * Maps a policy name to a ServerSelectionPolicy instance for a list of connectors.
 */
package jeus.jms.common.comm;

import java.util.List;

import jeus.jms.client.comm.TransportConnector;

public class ServerSelectionPolicyFactory {
	public static final String PROPERTY_KEY = "jms.conf.policy";

	public static final String ROUND_ROBIN_POLICY = "round-robin";

	public static final String RANDOM_POLICY = "random";

	public static ServerSelectionPolicy createServerSelectionPolicy(String policyType, List<TransportConnector> connectors) {
		// Matching ignores case, and any name other than random, including an unknown one, falls
		// back to round-robin.
		if (policyType.equalsIgnoreCase(RANDOM_POLICY))
			return new RandomPolicy(connectors);
		else
			return new RoundRobinPolicy(connectors);
	}
}
