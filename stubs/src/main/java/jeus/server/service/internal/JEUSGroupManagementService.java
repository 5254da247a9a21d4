/*
 * Stand-in for the host's group management service: hands out this server's context of the
 * service-cluster framework stand-in (jeus.scf.SCFContext), in the group named after its cluster.
 */
package jeus.server.service.internal;

import jeus.jms.server.config.JMSConfig;
import jeus.scf.SCFContext;
import jeus.server.Server;

public class JEUSGroupManagementService {
	public static SCFContext getClusterSCFContext() {
		return SCFContext.join(JMSConfig.getClusterName(), Server.getInstance().getServerName());
	}

	/**
	 * @return null unless a server of this JVM has joined the cluster
	 */
	public static SCFContext getClusterSCFContext(String cluster) {
		return SCFContext.find(cluster);
	}
}
