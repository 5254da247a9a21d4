/*
 * Watches the jmsResource element of a cluster in the configuration. getPrefix and getSuffix are
 * two string pieces around a cluster name, getQuery builds the query through QueryFactory, and
 * mergeConfigurationChange does nothing. When the changed cluster is this server's own and the
 * managed server did not report ACTIVATED, the change is marked pending.
 */
package jeus.jms.server;

import jeus.jms.server.config.JMSConfig;
import jeus.server.config.util.QueryFactory;
import jeus.server.service.internal.ConfigurationChangeListener;
import jeus.util.server.config.ConfigurationChange;
import jeus.xml.binding.jeusDD.ClusterType;

public class JMSResourceConfigurationChangeListener implements ConfigurationChangeListener {

	/* (non-Javadoc)
	 * @see jeus.server.service.internal.ConfigurationChangeListener#getPrefix()
	 */
	public String getPrefix() {
		// Put together with getSuffix around a cluster name c1, this gives "clusters.cluster.{?
		// name == 'c1' }.jmsResource".
		return "clusters.cluster.{? name == '";
	}

	/* (non-Javadoc)
	 * @see jeus.server.service.internal.ConfigurationChangeListener#getSuffix()
	 */
	public String getSuffix() {
		return "' }.jmsResource";
	}

	/* (non-Javadoc)
	 * @see jeus.server.service.internal.ConfigurationChangeListener#getQuery(java.lang.String)
	 */
	public String getQuery(String changedName) {
		return QueryFactory.getJmsResourceInCluster(changedName);
	}

	/* (non-Javadoc)
	 * @see jeus.server.service.internal.ConfigurationChangeListener#mergeConfigurationChange(jeus.util.server.config.ConfigurationChange)
	 */
	public void mergeConfigurationChange(ConfigurationChange changeOfDas) {
	}

	/* (non-Javadoc)
	 * @see jeus.server.service.internal.ConfigurationChangeListener#handleConfigurationChange(java.lang.String, jeus.util.server.config.ConfigurationChange, java.lang.String, jeus.util.server.config.ConfigurationChange)
	 */
	public void handleConfigurationChange(String changedName, ConfigurationChange changedConfiguration, String serverName, ConfigurationChange configurationChangeOfMS) {
		ClusterType clusterType = JMSConfig.getClusterType(serverName);
		// A server outside any cluster ignores every change.
		if (clusterType == null)
			return;
		
		String clusterName = clusterType.getName();
		// Example: with changedName "c1", a server in cluster c1 and a result other than
		// ACTIVATED, the change is set pending; a change for cluster c2 is left as it is.
		if (changedName.equals(clusterName) && changedConfiguration != null) {
			if (configurationChangeOfMS.getResult() != ConfigurationChange.RESULT.ACTIVATED) {
				changedConfiguration.setPending();
			}
		}
	}
}
