/*
 * Checks the console's configuration commands against a running engine. Console.start brings up
 * the engine and its JMX connector once, and a shared connection and session then observe the
 * effects. Console.run runs a command in this JVM, while Console.process runs it in a child JVM.
 * Either way, a non-zero exit is marked by "FAILED" appended to the output. Each test checks the
 * reply prefix and then the configuration file, the JNDI names or the message flow.
 */
package jeus.tool.console;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.jms.Connection;
import javax.jms.MessageConsumer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import jeus.jms.test.EngineFixture;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A15-A20 and E4: the console edits the configuration, from a process of its own or in the
 * server's JVM, and the running engine takes the change or reports it pending; with the server
 * stopped, the console edits the configuration file and reports the change pending.
 */
class ConfigurationCommandsTest {
	/**
	 * Compared with startsWith, so any text after the trailing newline is ignored.
	 */
	static final String ACTIVATED = "The configuration change was activated.\n";
	/**
	 * The reason follows the colon, so only this prefix is compared.
	 */
	static final String PENDING = "The configuration change is pending: ";
	/**
	 * Carries client ID c2, which the durable subscription test registers and subscribes under.
	 */
	static Connection connection;
	static Session session;

	@BeforeAll
	static void start() throws Exception {
		// Must come first: it configures the engine if jeus.config is unset, starts the JMX
		// connector on a free port, and starts the engine that the connection below needs.
		Console.start();
		connection = EngineFixture.remoteFactory("jms/ConnectionFactory").createConnection();
		// The client ID is set before the connection is started or used, as JMS requires.
		connection.setClientID("c2");
		connection.start();
		session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
	}

	@Test
	void addJmsConnectionFactoryAndRemoveJmsConnectionFactory() throws Exception {
		Path config = Path.of(System.getProperty("jeus.config"));
		// An XA factory is reported pending, yet it is already written to the configuration file.
		assertTrue(Console.process("add-jms-connection-factory", "-type", "xa", "-name", "F2", "-export", "jms/F2").startsWith(PENDING));
		assertTrue(Files.readString(config).contains("<name>F2</name>"));
		// The alias addconf rejects a name that is already taken, even for another type.
		assertEquals("The connection factory already exists: F2.\nFAILED", Console.process("addconf", "-type", "queue", "-name", "F2"));
		// Removal from inside the server's JVM is activated at once and drops the entry from the
		// file.
		assertTrue(Console.run("remove-jms-connection-factory", "-name", "F2").startsWith(ACTIVATED));
		assertFalse(Files.readString(config).contains("<name>F2</name>"));
		// A second removal of the same name fails.
		assertTrue(Console.run("removeconf", "-name", "F2").endsWith("FAILED"));
	}

	@Test
	void addJmsConnectionFactoryWhileTheServerIsStopped() throws Exception {
		// A copy in a temporary directory keeps the edit away from the running server's file.
		Path config = Files.createTempDirectory("stopped").resolve("domain.xml");
		Files.copy(Path.of(System.getProperty("jeus.config")), config);
		int port;
		// Port 0 yields a free port, which is closed when the block ends, so nothing listens there
		// and the console must fall back to editing the file.
		try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = free.getLocalPort();
		}
		assertTrue(Console.process(List.of("-Djeus.jmx.port=" + port, "-Djeus.config=" + config), "add-jms-connection-factory", "-type", "queue", "-name", "F3")
				.startsWith(PENDING));
		assertTrue(Files.readString(config).contains("<name>F3</name>"));
	}

	@Test
	void addJmsDestinationAndRemoveJmsDestination() throws Exception {
		// An activated destination is bound in JNDI at once, so the lookup below succeeds.
		assertTrue(Console.process("add-jms-destination", "-type", "queue", "-name", "Added", "-export", "jms/Added").startsWith(ACTIVATED));
		Queue added = (Queue) new InitialContext().lookup("jms/Added");
		session.createProducer(added).send(session.createTextMessage("to added"));
		// The consumer is created after the send; the queue keeps the message until it is
		// received.
		MessageConsumer consumer = session.createConsumer(added);
		assertEquals("to added", ((TextMessage) consumer.receive(10000)).getText());
		consumer.close();
		// A name that is already taken is rejected even when the type differs.
		assertEquals("The destination already exists: Added.\nFAILED", Console.run("adddest", "-type", "topic", "-name", "Added"));

		assertTrue(Console.process("remove-jms-destination", "-name", "Added").startsWith(ACTIVATED));
		assertFalse(Console.run("list-jms-destinations").contains("Added"));
		// Removal also unbinds the export name.
		assertThrows(NamingException.class, () -> new InitialContext().lookup("jms/Added"));
	}

	@Test
	void addJmsDurableSubscriptionAndRemoveJmsDurableSubscription() throws Exception {
		// The result is not checked; the topic only has to exist for the subscription.
		Console.run("add-jms-destination", "-type", "topic", "-name", "News", "-export", "jms/News");
		assertTrue(Console.run("add-jms-durable-subscription", "-clientid", "c2", "-name", "reader", "-topic", "News").startsWith(ACTIVATED));
		Topic news = (Topic) new InitialContext().lookup("jms/News");
		session.createProducer(news).send(session.createTextMessage("kept"));
		// This is the row for reader under c2; the trailing 1 follows the single message sent
		// while no subscriber was attached.
		assertTrue(Console.run("durable").contains("| reader       | c2        | false  | null             | 1 "));
		assertEquals("kept", ((TextMessage) session.createDurableSubscriber(news, "reader").receive(3000)).getText());
		// Closing the session also closes the durable subscriber opened above, leaving the
		// subscription inactive. A new session then replaces the shared one.
		session.close();
		session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		assertEquals("There is no topic: Nowhere.\nFAILED", Console.run("adddur", "-clientid", "c2", "-name", "x", "-topic", "Nowhere"));
		// Removing the topic fails while the durable subscription on it remains.
		assertTrue(Console.run("remove-jms-destination", "-name", "News").endsWith("FAILED"));

		assertTrue(Console.run("remove-jms-durable-subscription", "-name", "reader").startsWith(ACTIVATED));
		assertFalse(Console.run("durable").contains("reader"));
	}
}
