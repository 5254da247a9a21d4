// Stand-in for the host application server's view of the domain's servers: a server of the domain
// configuration is alive when its JMX connector (see MBeanServerConnectionManager2) answers and
// holds MBeans of that server.
package jeus.server.admin;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.management.JMException;
import javax.management.ObjectName;

import jeus.descriptor.JEUSConfigurationRoot;
import jeus.management.enterprise.agent.MBeanServerConnectionManager2;
import jeus.xml.binding.jeusDD.ServerType;

public class ManagedServerManager {
	public static Set<String> aliveServerNamesInDomain() {
		Set<String> alive = new LinkedHashSet<String>();
		for (ServerType server : JEUSConfigurationRoot.getInstance().getDomainType().getServers().getServer()) {
			try {
				ObjectName pattern = new ObjectName("*:J2EEServer=" + server.getName() + ",*");
				if (!MBeanServerConnectionManager2.getInstance().getMBeanServerConnection(server.getName()).queryNames(pattern, null).isEmpty())
					alive.add(server.getName());
			} catch (IOException e) {
				// not reachable: not alive
			} catch (JMException e) {
				// a name that no MBean can carry: not alive
			}
		}
		return alive;
	}
}
