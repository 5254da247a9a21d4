// Stand-in for the host application server's start: runs one server of the domain configuration
// (see JEUSConfigurationRoot) with its JMS engine, and stops the engine when the JVM shuts down.
// With -Djeus.jmx.port=<port> it opens the server's JMX connector on 127.0.0.1 first (see Server).
// Once the engine has bound its connection factories, it binds the platform's default JMS
// connection factory (java:comp/DefaultJMSConnectionFactory) to the first configured non-XA one.
// Usage: java jeus.server.JeusServerMain [server-name]
package jeus.server;

import java.util.Collections;

import javax.jms.XAConnectionFactory;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import jeus.jms.server.JMSEngine;
import jeus.jms.server.config.ConnectionFactoryUtil;
import jeus.jms.server.mbean.JMSConnectionFactoryResource;

public final class JeusServerMain {
	public static void main(String[] args) throws InterruptedException {
		if (args.length > 0)
			System.setProperty(Server.NAME_PROPERTY, args[0]);
		final Server server = Server.getInstance();
		final JeusEngine engine = new JMSEngine();
		try {
			server.startJMXConnector();
			engine.validateEngine();
			engine.createEngine(Collections.singletonList(server.getServerName()));
			engine.startEngine();
			bindDefaultJMSConnectionFactory();
		} catch (Exception e) {
			System.err.println(e.getMessage() == null ? e.toString() : e.getMessage());
			System.exit(1);
		}
		Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
			@Override
			public void run() {
				engine.notifyServerShutdown();
				engine.blockNewRequests();
				engine.stopEngine(-1L);
				engine.destroyEngine();
				server.stop();
			}
		}));
		System.out.println("server " + server.getServerName() + " started on " + server.getBaseUnifiedTransportServer().getAddress());
		Thread.currentThread().join();
	}

	public static void bindDefaultJMSConnectionFactory() throws NamingException {
		for (JMSConnectionFactoryResource resource : ConnectionFactoryUtil.getResources()) {
			if (!(resource.getFactory() instanceof XAConnectionFactory)) {
				new InitialContext().rebind("java:comp/DefaultJMSConnectionFactory", resource.getFactory());
				return;
			}
		}
	}
}
