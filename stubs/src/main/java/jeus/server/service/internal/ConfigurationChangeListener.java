// Stand-in for the host application server's listener of domain configuration changes.
package jeus.server.service.internal;

import jeus.util.server.config.ConfigurationChange;

public interface ConfigurationChangeListener {
	String getPrefix();

	String getSuffix();

	String getQuery(String changedName);

	void mergeConfigurationChange(ConfigurationChange changeOfDas);

	void handleConfigurationChange(String changedName, ConfigurationChange changedConfiguration, String serverName,
			ConfigurationChange configurationChangeOfMS);
}
