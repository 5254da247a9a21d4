package jeus.jms.test;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.UnaryOperator;

import javax.availability.management.ActivationReason;
import javax.jms.JMSException;
import javax.naming.InitialContext;

import jeus.jms.client.comm.JMSServerEntryContext;
import jeus.jms.client.facility.factory.JeusConnectionFactory;
import jeus.jms.client.facility.factory.JeusXAConnectionFactory;
import jeus.jms.common.JMSServiceChannelAddress;
import jeus.jms.server.JMSEngine;
import jeus.jms.server.mbean.JMSResource;
import jeus.server.JeusServerMain;
import jeus.server.Server;

/**
 * Starts the engine behind the licence check, in the tests only: createEngine stops at the
 * check (its stand-in always refuses), and this does what createEngine does after it.
 * Each test class runs in its own JVM (surefire reuseForks=false), since the engine is static.
 */
public final class EngineFixture {
	public static final String SERVER = "server1";

	private EngineFixture() {
	}

	/** The shipped domain.xml with the listener on a free port of 127.0.0.1, edited by the caller. */
	public static void configure(UnaryOperator<String> edit) throws Exception {
		String xml;
		try (InputStream in = EngineFixture.class.getResourceAsStream("/domain.xml")) {
			xml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		xml = xml.replaceAll("<listen-port>\\d+</listen-port>", "<listen-port>0</listen-port>");
		Path dir = Files.createTempDirectory("jms-test");
		Path file = dir.resolve("domain.xml");
		Files.writeString(file, edit.apply(xml));
		System.setProperty("jeus.config", file.toString());
		System.setProperty("jeus.domain.home", dir.toString());
		System.setProperty("derby.stream.error.file", dir.resolve("derby.log").toString());
	}

	public static JMSEngine start() throws Exception {
		if (System.getProperty("jeus.config") == null) {
			configure(UnaryOperator.identity());
		}
		JMSEngine engine = new JMSEngine();
		try {
			engine.createEngine(List.of(SERVER));
			throw new AssertionError("the licence check let the engine pass");
		} catch (JMSException refused) {
			// the licence stand-in refuses: go on behind the check
		}
		activate(engine);
		return engine;
	}

	/**
	 * What createEngine does after the licence check, for an engine outside a cluster, and then
	 * what the host's start does once the engine has started.
	 */
	public static void activate(JMSEngine engine) throws Exception {
		set(engine, "shutdown", new AtomicBoolean(true));
		set(engine, "switchingover", new AtomicBoolean(false));
		set(engine, "resource", new JMSResource(SERVER, Server.getObjectName(), null));
		engine.activate(ActivationReason.START_UP, new HashMap<String, String>());
		engine.startEngine();
		JeusServerMain.bindDefaultJMSConnectionFactory();
	}

	/**
	 * The factory bound under jndiName as a client in another VM uses it: over a socket to the
	 * service channel on the loopback. The factory picks the in-VM entry for an address that a
	 * channel of this VM registered, so the loopback is named in a form other than the registered one.
	 */
	public static JeusConnectionFactory remoteFactory(String jndiName) throws Exception {
		JeusConnectionFactory bound = (JeusConnectionFactory) new InitialContext().lookup(jndiName);
		JMSServerEntryContext context = bound.getEntryContext();
		JMSServiceChannelAddress a = context.getActiveAddresses().iterator().next();
		String host = "127.0.0.1".equals(a.getAddress()) ? "localhost" : "127.0.0.1";
		JMSServerEntryContext remote = new JMSServerEntryContext(bound.getFactoryName(),
				context.getServerSelectionPolicyType(), List.of(new JMSServiceChannelAddress(host, a.getPort(), a.getVirtualID())));
		return bound instanceof JeusXAConnectionFactory ? new JeusXAConnectionFactory(bound.getType(), bound.getClientID(), remote)
				: new JeusConnectionFactory(bound.getType(), bound.getClientID(), remote);
	}

	private static void set(Object target, String name, Object value) throws Exception {
		Field f = target.getClass().getDeclaredField(name);
		f.setAccessible(true);
		f.set(target, value);
	}
}
