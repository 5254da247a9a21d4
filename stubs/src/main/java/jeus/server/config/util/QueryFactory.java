// Stand-in for the host application server's builder of configuration queries (see Utils.read).
package jeus.server.config.util;

public class QueryFactory {
	public static String getServer(String serverName) {
		return "servers.server.{? name == '" + serverName + "' }";
	}

	public static String getJmsResourceInCluster(String clusterName) {
		return "clusters.cluster.{? name == '" + clusterName + "' }.jmsResource";
	}
}
