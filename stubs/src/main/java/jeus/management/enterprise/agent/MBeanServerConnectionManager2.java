// Stand-in for the host application server's connections to the MBeanServers of the domain's
// servers, by server name: a server is reached at the JMX connector on 127.0.0.1 whose port the
// setting jeus.jmx.port names (the connector that jeus.server.Server.startJMXConnector opens).
package jeus.management.enterprise.agent;

import java.io.IOException;

import jeus.server.Server;
import jeus.util.HostInfo;

public class MBeanServerConnectionManager2 {
	private static final MBeanServerConnectionManager2 instance = new MBeanServerConnectionManager2();

	public static MBeanServerConnectionManager2 getInstance() {
		return instance;
	}

	public javax.management.MBeanServerConnection getMBeanServerConnection(String serverName) throws IOException {
		Integer port = Integer.getInteger(Server.JMX_PORT_PROPERTY);
		if (port == null)
			throw new IOException("no JMX connector of server " + serverName + ": set -D" + Server.JMX_PORT_PROPERTY);
		return MBeanServerConnectionClientManager2.getInstance().get(new HostInfo(Server.JMX_HOST, port), null);
	}
}
