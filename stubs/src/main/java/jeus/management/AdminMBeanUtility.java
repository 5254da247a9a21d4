// Stand-in for the host application server's admin helper: the MBeanServer connections of a
// cluster's alive members (see ManagedServerManager), by server name.
package jeus.management;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.management.MBeanServerConnection;

import jeus.descriptor.JEUSConfigurationRoot;
import jeus.management.enterprise.agent.MBeanServerConnectionManager2;
import jeus.server.admin.ManagedServerManager;
import jeus.server.config.Utils;
import jeus.xml.binding.jeusDD.ClusterType;

public class AdminMBeanUtility {
	public static Map<String, MBeanServerConnection> getAliveMBeanServerConnectionsInCluster(String clusterName) {
		Map<String, MBeanServerConnection> connections = new LinkedHashMap<String, MBeanServerConnection>();
		ClusterType cluster = (ClusterType) Utils.read(JEUSConfigurationRoot.getInstance().getDomainType(),
				"clusters.cluster.{? name == '" + clusterName + "' }");
		if (cluster == null || !cluster.isSetServers())
			return connections;
		Set<String> alive = ManagedServerManager.aliveServerNamesInDomain();
		for (String server : cluster.getServers().getServerName()) {
			try {
				if (alive.contains(server))
					connections.put(server, MBeanServerConnectionManager2.getInstance().getMBeanServerConnection(server));
			} catch (IOException e) {
				// gone since: left out
			}
		}
		return connections;
	}
}
