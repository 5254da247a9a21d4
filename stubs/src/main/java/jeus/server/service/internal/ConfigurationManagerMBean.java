// Stand-in for the host application server's configuration manager, as its server offers it over
// JMX to a console in another process: the domain as its XML (see ConfigurationManager).
package jeus.server.service.internal;

import java.util.List;
import java.util.Map;

import jeus.config.ConfigurationType;
import jeus.util.server.config.ConfigurationChange;

public interface ConfigurationManagerMBean {
	void tryLockExclusive(boolean wait);

	String getEditingDomain();

	void saveDomain(String domain, List<String> changes);

	Map<ConfigurationType, ConfigurationChange> activate();

	void cancel();
}
