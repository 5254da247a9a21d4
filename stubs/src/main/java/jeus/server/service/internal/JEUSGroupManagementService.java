/*
 * Stand-in for the host's group management service: hands out this server's context of the
 * service-cluster framework stand-in (jeus.scf.SCFContext), in the group named after its cluster,
 * whose members find each other under <domain root>/scf.
 */
package jeus.server.service.internal;

import java.io.File;
import java.io.IOException;

import jeus.jms.server.config.JMSConfig;
import jeus.scf.SCFContext;
import jeus.server.Server;

public class JEUSGroupManagementService {
	public static SCFContext getClusterSCFContext() throws IOException {
		Server server = Server.getInstance();
		return SCFContext.join(JMSConfig.getClusterName(), server.getServerName(),
				new File(server.getRuntimeContext().currentDomain().getRootPath(), "scf"));
	}

	/**
	 * @return null unless a server of this JVM has joined the cluster
	 */
	public static SCFContext getClusterSCFContext(String cluster) {
		return SCFContext.find(cluster);
	}
}
