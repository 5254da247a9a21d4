// Stand-in for the host application server's running server: its name (the system property
// jeus.server.name, or else the first server of the domain configuration), its JSR-77 object name,
// its runtime context, and its base listener: a UnifiedTransportServer bound to the server's
// listen-address and listen-port (port 0 picks a free port), made on first use and closed by stop.
package jeus.server;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Hashtable;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import jeus.descriptor.JEUSConfigurationRoot;
import jeus.management.j2ee.J2EEManagedObject;
import jeus.transport.unification.UnifiedTransportServer;
import jeus.xml.binding.jeusDD.ServerType;

public class Server {
	public static final String NAME_PROPERTY = "jeus.server.name";
	public static final String BASE_LISTENER = "BASE";

	private static Server instance;

	private final String serverName;
	private final ServerContext runtimeContext;
	private UnifiedTransportServer baseUnifiedTransportServer;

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

	public synchronized void stop() {
		if (baseUnifiedTransportServer != null) {
			baseUnifiedTransportServer.close();
			baseUnifiedTransportServer = null;
		}
	}
}
