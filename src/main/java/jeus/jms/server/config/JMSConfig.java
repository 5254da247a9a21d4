package jeus.jms.server.config;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import jeus.descriptor.JEUSConfigurationRoot;
import jeus.server.Server;
import jeus.xml.binding.jeusDD.ClusterType;
import jeus.xml.binding.jeusDD.ClustersType;
import jeus.xml.binding.jeusDD.DestinationType;
import jeus.xml.binding.jeusDD.DomainType;
import jeus.xml.binding.jeusDD.JmsPersistenceStoreType;
import jeus.xml.binding.jeusDD.JmsResourceType;
import jeus.xml.binding.jeusDD.JmsServerType;
import jeus.xml.binding.jeusDD.JmsServiceConfigType;
import jeus.xml.binding.jeusDD.JmsThreadPoolType;
import jeus.xml.binding.jeusDD.ServerType;

/**
 * The JMS view of the domain configuration, for the server that runs in this JVM. Every call
 * reads the live configuration tree, so changes made by the dynamic configuration handlers are
 * seen at once. A server belongs to the first cluster that lists it; the servers listed as
 * standby servers of a cluster are its standby servers and the others its active servers.
 */
public final class JMSConfig {

	private JMSConfig() {
	}

	public static DomainType getDomainType() {
		return JEUSConfigurationRoot.getInstance().getDomainType();
	}

	public static String getServerName() {
		return Server.getInstance().getServerName();
	}

	public static ServerType getServerType() {
		return JEUSConfigurationRoot.getInstance().getServerType(getServerName());
	}

	public static JmsServerType getJmsServerType() {
		return getServerType().getJmsEngine();
	}

	/**
	 * An engine without a thread-pool setting gets the defaults.
	 */
	public static JmsThreadPoolType getThreadPoolType() {
		JmsServerType jmsServerType = getJmsServerType();
		return jmsServerType.isSetThreadPool() ? jmsServerType.getThreadPool() : new JmsThreadPoolType();
	}

	public static List<JmsServiceConfigType> getServiceConfigs() {
		return getJmsServerType().getServiceConfig();
	}

	/**
	 * @return the persistence store of the named broker (a server name), or null when that
	 *         server has none
	 */
	public static JmsPersistenceStoreType getPersistenceStoreType(String brokerName) {
		ServerType serverType = JEUSConfigurationRoot.getInstance().getServerType(brokerName);
		if (serverType == null || !serverType.isSetJmsEngine())
			return null;
		return serverType.getJmsEngine().getPersistenceStore();
	}

	/**
	 * The configured destinations and durable subscriptions: those of the cluster when clustered,
	 * else those of the server. Null when none is configured.
	 */
	public static JmsResourceType getJmsResourceType() {
		return isClusterEnabled() ? getClusterType().getJmsResource() : getServerType().getJmsResource();
	}

	public static DestinationType findDestinationType(String name) {
		JmsResourceType jmsResourceType = getJmsResourceType();
		if (jmsResourceType != null) {
			for (DestinationType destinationType : jmsResourceType.getDestination()) {
				if (destinationType.getName().equals(name))
					return destinationType;
			}
		}
		return null;
	}

	public static boolean isClusterEnabled() {
		return getClusterType() != null;
	}

	public static ClusterType getClusterType() {
		return getClusterType(getServerName());
	}

	/**
	 * @return the cluster that lists the server, or null
	 */
	public static ClusterType getClusterType(String serverName) {
		ClustersType clustersType = getDomainType().getClusters();
		if (clustersType != null) {
			for (ClusterType clusterType : clustersType.getCluster()) {
				if (clusterType.isSetServers() && clusterType.getServers().getServerName().contains(serverName))
					return clusterType;
			}
		}
		return null;
	}

	public static String getClusterName() {
		ClusterType clusterType = getClusterType();
		return clusterType == null ? null : clusterType.getName();
	}

	/**
	 * A server outside any cluster is active.
	 */
	public static boolean isActiveServer() {
		return !getStandbyServers(getClusterName()).contains(getServerName());
	}

	public static Set<String> getActiveServers() {
		return getActiveServers(getClusterName());
	}

	public static Set<String> getActiveServers(String clusterName) {
		ClusterType clusterType = findCluster(clusterName);
		if (clusterType == null || !clusterType.isSetServers())
			return Collections.emptySet();
		Set<String> servers = new LinkedHashSet<String>(clusterType.getServers().getServerName());
		servers.removeAll(getStandbyServers(clusterName));
		return servers;
	}

	public static Set<String> getStandbyServers(String clusterName) {
		ClusterType clusterType = findCluster(clusterName);
		if (clusterType == null || clusterType.getStandbyServers() == null)
			return Collections.emptySet();
		return new LinkedHashSet<String>(clusterType.getStandbyServers().getServerName());
	}

	private static ClusterType findCluster(String clusterName) {
		ClustersType clustersType = getDomainType().getClusters();
		if (clusterName != null && clustersType != null) {
			for (ClusterType clusterType : clustersType.getCluster()) {
				if (clusterName.equals(clusterType.getName()))
					return clusterType;
			}
		}
		return null;
	}
}
