// Stand-in for the host application server's running server: its name (the system property
// jeus.server.name, or else the first server of the domain configuration), its JSR-77 object name,
// its runtime context, and its base listener: a UnifiedTransportServer bound to the server's
// listen-address and listen-port (port 0 picks a free port), made on first use and closed by stop;
// and its JMX connector on 127.0.0.1, opened by startJMXConnector when the setting jeus.jmx.port
// is given (0 picks a free port and the setting is set to it), closed by stop; the connector offers
// the server's configuration manager to consoles in other processes. Stop also leaves the
// server's cluster group (jeus.scf.SCFContext), so the other members see it leave, not fail.
package jeus.server;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.util.HashMap;
import java.util.Hashtable;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.rmi.RMIConnectorServer;
import javax.management.remote.rmi.RMIJRMPServerImpl;

import jeus.descriptor.JEUSConfigurationRoot;
import jeus.management.j2ee.J2EEManagedObject;
import jeus.scf.SCFContext;
import jeus.server.service.internal.ConfigurationManager;
import jeus.transport.unification.UnifiedTransportServer;
import jeus.xml.binding.jeusDD.ServerType;

public class Server {
	public static final String NAME_PROPERTY = "jeus.server.name";
	public static final String BASE_LISTENER = "BASE";
	public static final String JMX_PORT_PROPERTY = "jeus.jmx.port";
	public static final String JMX_HOST = "127.0.0.1";

	private static Server instance;

	private final String serverName;
	private final ServerContext runtimeContext;
	private UnifiedTransportServer baseUnifiedTransportServer;
	private Registry jmxRegistry;
	private RMIConnectorServer jmxConnector;

	private Server(String serverName) {
		this.serverName = serverName;
		this.runtimeContext = new ServerContext(serverName);
	}

	public static synchronized Server getInstance() {
		if (instance == null) {
			String name = System.getProperty(NAME_PROPERTY);
			if (name == null)
				name = JEUSConfigurationRoot.getInstance().getDomainType().getServers().getServer().get(0).getName();
			if (JEUSConfigurationRoot.getInstance().getServerType(name) == null)
				throw new IllegalStateException("no server " + name + " in the domain configuration");
			instance = new Server(name);
		}
		return instance;
	}

	/**
	 * @return whether a server runs in this JVM
	 */
	public static synchronized boolean hasInstance() {
		return instance != null;
	}

	public static ObjectName getObjectName() {
		String domain = JEUSConfigurationRoot.getInstance().getDomainType().getName();
		Hashtable<String, String> keys = new Hashtable<String, String>();
		keys.put("j2eeType", "J2EEServer");
		keys.put("name", getInstance().getServerName());
		try {
			return new ObjectName(domain == null ? J2EEManagedObject.DEFAULT_DOMAIN : domain, keys);
		} catch (MalformedObjectNameException e) {
			throw new IllegalStateException(e);
		}
	}

	public String getServerName() {
		return serverName;
	}

	public ServerContext getRuntimeContext() {
		return runtimeContext;
	}

	public synchronized UnifiedTransportServer getBaseUnifiedTransportServer() {
		if (baseUnifiedTransportServer == null) {
			ServerType config = JEUSConfigurationRoot.getInstance().getServerType(serverName);
			try {
				baseUnifiedTransportServer = UnifiedTransportServer.create(BASE_LISTENER, config.getListenAddress(), config.getListenPort());
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		return baseUnifiedTransportServer;
	}

	/**
	 * Opens the JMX connector over the platform MBeanServer, at
	 * service:jmx:rmi:///jndi/rmi://127.0.0.1:port/jmxrmi, when jeus.jmx.port is set, with the
	 * configuration manager registered there.
	 */
	public synchronized void startJMXConnector() throws IOException {
		String port = System.getProperty(JMX_PORT_PROPERTY);
		if (port == null || jmxConnector != null)
			return;
		ConfigurationManager.register();
		if (System.getProperty("java.rmi.server.hostname") == null)
			System.setProperty("java.rmi.server.hostname", JMX_HOST);
		final InetAddress loopback = InetAddress.getByName(JMX_HOST);
		final int[] bound = new int[1];
		jmxRegistry = LocateRegistry.createRegistry(Integer.parseInt(port), null, new RMIServerSocketFactory() {
			public ServerSocket createServerSocket(int p) throws IOException {
				ServerSocket socket = new ServerSocket(p, 0, loopback);
				bound[0] = socket.getLocalPort();
				return socket;
			}
		});
		HashMap<String, Object> env = new HashMap<String, Object>();
		RMIJRMPServerImpl server = new RMIJRMPServerImpl(0, null, new RMIServerSocketFactory() {
			public ServerSocket createServerSocket(int p) throws IOException {
				return new ServerSocket(p, 0, loopback);
			}
		}, env);
		jmxConnector = new RMIConnectorServer(new JMXServiceURL("rmi", JMX_HOST, 0), env, server,
				ManagementFactory.getPlatformMBeanServer());
		jmxConnector.start();
		jmxRegistry.rebind("jmxrmi", server.toStub());
		System.setProperty(JMX_PORT_PROPERTY, String.valueOf(bound[0]));
	}

	public synchronized void stop() {
		SCFContext.leaveAll();
		if (baseUnifiedTransportServer != null) {
			baseUnifiedTransportServer.close();
			baseUnifiedTransportServer = null;
		}
		if (jmxConnector != null) {
			try {
				jmxConnector.stop();
				UnicastRemoteObject.unexportObject(jmxRegistry, true);
			} catch (IOException e) {
				// closing anyway
			}
			jmxConnector = null;
		}
	}
}
