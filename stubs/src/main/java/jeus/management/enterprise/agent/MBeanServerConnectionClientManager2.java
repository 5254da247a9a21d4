// Stand-in for the host application server's cache of JMX connections to servers: one connection
// per host and port, over the JVM's standard RMI connector
// (service:jmx:rmi:///jndi/rmi://host:port/jmxrmi, which a server JVM opens with
// -Dcom.sun.management.jmxremote.port=port). The subject is not checked.
package jeus.management.enterprise.agent;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.management.MBeanServerConnection;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import jeus.security.base.Subject;
import jeus.util.HostInfo;

public class MBeanServerConnectionClientManager2 {
	private static final MBeanServerConnectionClientManager2 instance = new MBeanServerConnectionClientManager2();

	private final Map<String, MBeanServerConnection> connections = new ConcurrentHashMap<String, MBeanServerConnection>();

	public static MBeanServerConnectionClientManager2 getInstance() {
		return instance;
	}

	public synchronized MBeanServerConnection get(HostInfo hostInfo, Subject subject) throws IOException {
		String address = hostInfo.getHost() + ":" + hostInfo.getPort();
		MBeanServerConnection connection = connections.get(address);
		if (connection == null) {
			JMXServiceURL url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://" + address + "/jmxrmi");
			connection = JMXConnectorFactory.connect(url).getMBeanServerConnection();
			connections.put(address, connection);
		}
		return connection;
	}
}
