package jeus.jms.server.cluster;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.availability.management.AvailabilityAgentFactory;
import javax.jms.JMSException;

import jeus.ejb.container3.MDBLazyConnector;
import jeus.jms.client.comm.JMSServerEntryContext;
import jeus.jms.client.facility.factory.JeusConnectionFactory;
import jeus.jms.common.JMSServiceChannelAddress;
import jeus.jms.common.comm.ServerSelectionPolicyFactory;
import jeus.jms.server.JMSEngine;
import jeus.jms.server.MDBLazyConnectCheckerImpl;
import jeus.jms.server.availability.AvailabilityAgentConfig;
import jeus.jms.server.availability.AvailabilityAgentExtension;
import jeus.jms.server.availability.AvailabilityEntry;
import jeus.jms.server.availability.AvailabilityEntryFactory;
import jeus.jms.server.cluster.facility.impl.JMSClusterConnectionManager;
import jeus.jms.server.comm.JMSServiceChannel;
import jeus.jms.server.config.JMSConfig;
import jeus.jms.server.manager.ThreadExecuteManager;
import jeus.jms.server.mbean.JMSResource;
import jeus.server.Server;
import jeus.server.service.internal.JEUSGroupManagementService;

/**
 * One broker of a cluster, in a JVM of its own: main starts it behind the licence check and does
 * what createEngine's cluster branch does after the check, prints the port of its listener, reads
 * and writes its availability cache on the lines "get scope key" and "put scope key value", prints
 * the broker that a client ID is registered to on the line "owner clientID", and on
 * the line "stop" stops as its host does (the server leaves the group). The test side starts it
 * with the domain file, the shared domain home and the server's name, and talks to it.
 */
public final class ClusterBroker {
	final Process process;
	final int port;
	private final File log;
	private int answers;

	private ClusterBroker(Process process, int port, File log) {
		this.process = process;
		this.port = port;
		this.log = log;
	}

	/** Writes the domain file into a new domain home. */
	static Path domain(String xml) throws Exception {
		Path home = Files.createTempDirectory("jms-cluster");
		Files.writeString(home.resolve("domain.xml"), xml);
		return home;
	}

	/** Starts the server of the domain and waits until its listener is up. */
	static ClusterBroker start(Path home, String server) throws Exception {
		File log = home.resolve(server + "-" + System.nanoTime() + ".log").toFile();
		Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				"-Djeus.config=" + home.resolve("domain.xml"), "-Djeus.domain.home=" + home, "-Djeus.server.name=" + server,
				"-Dderby.stream.error.file=" + home.resolve("derby.log"), ClusterBroker.class.getName())
				.redirectErrorStream(true).redirectOutput(log).start();
		long end = System.currentTimeMillis() + 30000;
		while (process.isAlive() && System.currentTimeMillis() < end) {
			for (String line : Files.readAllLines(log.toPath())) {
				if (line.startsWith("READY ")) {
					return new ClusterBroker(process, Integer.parseInt(line.substring(6).trim()), log);
				}
			}
			Thread.sleep(100);
		}
		process.destroyForcibly();
		throw new AssertionError(server + " did not start: " + Files.readString(log.toPath()));
	}

	/** A client's factory for this broker, over its loopback port. */
	JeusConnectionFactory factory() {
		return new JeusConnectionFactory(120, null, new JMSServerEntryContext("ConnectionFactory", ServerSelectionPolicyFactory.ROUND_ROBIN_POLICY,
				List.of(new JMSServiceChannelAddress("127.0.0.1", port, JMSServiceChannel.NAME_PREFIX + "jms"))));
	}

	/** The value in the broker's availability cache after the get or put command. */
	String cache(String command) throws Exception {
		send(command);
		answers++;
		for (int i = 0; i < 300; i++, Thread.sleep(100)) {
			List<String> values = Files.readAllLines(log.toPath()).stream().filter(l -> l.startsWith("CACHE ")).toList();
			if (values.size() >= answers) {
				return values.get(answers - 1).substring(6);
			}
		}
		throw new AssertionError("no answer to " + command);
	}

	/** A planned stop: the broker leaves the cluster. */
	void stop() throws Exception {
		if (!process.isAlive()) {
			return;
		}
		send("stop");
		if (!process.waitFor(30, TimeUnit.SECONDS)) {
			process.destroyForcibly();
		}
	}

	private void send(String command) throws Exception {
		process.getOutputStream().write((command + "\n").getBytes());
		process.getOutputStream().flush();
	}

	/** A failure: the broker's process is killed. */
	void kill() throws Exception {
		process.destroyForcibly().waitFor();
	}

	public static void main(String[] args) throws Exception {
		String name = Server.getInstance().getServerName();
		JMSEngine engine = new JMSEngine();
		try {
			engine.createEngine(List.of(name));
			throw new AssertionError("the licence check let the engine pass");
		} catch (JMSException refused) {
			// the licence stand-in refuses: go on behind the check
		}
		set(engine, "shutdown", new AtomicBoolean(true));
		set(engine, "switchingover", new AtomicBoolean(false));
		AvailabilityEntry entry = AvailabilityEntryFactory.getClusterEntryFactory(JMSClusterProperties.AVAILABILITY_MANAGEMENT_PROVIDER)
				.createClusterEntry(JEUSGroupManagementService.getClusterSCFContext());
		set(engine, "entry", entry);
		AvailabilityAgentConfig config = new AvailabilityAgentConfig();
		config.setAgentType(JMSConfig.isActiveServer() ? AvailabilityAgentConfig.Type.ACTIVE : AvailabilityAgentConfig.Type.STANDBY);
		config.setFailoverCheckCount(JMSConfig.getJmsServerType().getFailoverCheckCount());
		config.setResponseTimeout(JMSConfig.getJmsServerType().getFailoverCheckTimeout().intValue(), TimeUnit.SECONDS);
		if (!JMSConfig.isActiveServer()) {
			MDBLazyConnector.setChecker(new MDBLazyConnectCheckerImpl());
		}
		AvailabilityAgentExtension agent = (AvailabilityAgentExtension) AvailabilityAgentFactory.instantiateAvailabilityAgent(config);
		entry.setAgent(agent);
		entry.registerAvailabilityEventListener(agent);
		entry.init();
		entry.start();
		set(engine, "resource", new JMSResource(name, Server.getObjectName(), entry));
		agent.init(engine, ThreadExecuteManager.getInternalThreadPool(), config);
		engine.startEngine();
		System.out.println("READY " + Server.getInstance().getBaseUnifiedTransportServer().getAddress().getPort());
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null && !line.equals("stop");) {
			String[] word = line.split(" ");
			if (word[0].equals("put")) {
				entry.addToCache(word[1], word[2], word[3]);
			}
			System.out.println("CACHE " + (word[0].equals("owner") ? JMSClusterConnectionManager.getClientIdOwner(word[1])
					: entry.getFromCache(word[1], word[2])));
		}
		engine.stopEngine(-1L);
		engine.destroyEngine();
		Server.getInstance().stop();
		System.exit(0);
	}

	private static void set(Object target, String name, Object value) throws Exception {
		Field f = target.getClass().getDeclaredField(name);
		f.setAccessible(true);
		f.set(target, value);
	}
}
