// Stand-in for the host application server's start: runs one server of the domain configuration
// (see JEUSConfigurationRoot) with its JMS engine, and stops the engine when the JVM shuts down.
// With -Djeus.jmx.port=<port> it opens the server's JMX connector on 127.0.0.1 first (see Server).
// Usage: java jeus.server.JeusServerMain [server-name]
package jeus.server;

import java.util.Collections;

import jeus.jms.server.JMSEngine;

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
}
