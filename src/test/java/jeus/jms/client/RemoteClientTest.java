/*
 * Configures the service channel to accept only one client and to keep a lost client for one
 * second. It then checks three things: that a remote client is served and removed on close, that a
 * second connection past the limit is refused, and that a client whose transport stops stays
 * registered briefly and then goes away. clients reads the engine's list of client entries, which
 * each test inspects.
 */
package jeus.jms.client;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Collection;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Queue;
import javax.jms.ResourceAllocationException;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.naming.InitialContext;

import jeus.jms.client.facility.connection.JeusConnection;
import jeus.jms.common.JMSRemoteEntry;
import jeus.jms.server.JMSClientEntry;
import jeus.jms.server.JMSEngine;
import jeus.jms.server.JMSRemoteClientEntry;
import jeus.jms.test.EngineFixture;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** E2: clients over the service channel, which takes one client and keeps a lost one for a second. */
class RemoteClientTest {
	static Queue queue;

	@BeforeAll
	static void start() throws Exception {
		// The replacement applies only where the configuration holds this exact element with 30;
		// it adds a client limit of 1 and lowers the keep-alive to 1 second.
		EngineFixture.configure(xml -> xml.replace("<client-keepalive-timeout>30</client-keepalive-timeout>",
				"<client-limit>1</client-limit><client-keepalive-timeout>1</client-keepalive-timeout>"));
		EngineFixture.start();
		queue = (Queue) new InitialContext().lookup("jms/ExamplesQueue");
	}

	static Collection<JMSClientEntry> clients() {
		return JMSEngine.getJMSServiceChannelManager().getAllClientEntries();
	}

	@Test
	void servesAClientOverTheChannel() throws Exception {
		Connection c = EngineFixture.remoteFactory("jms/ConnectionFactory").createConnection();
		// The one entry is of the remote kind, showing the connection came in over the channel.
		assertInstanceOf(JMSRemoteClientEntry.class, clients().iterator().next());
		Session producer = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
		Session consumer = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
		producer.createProducer(queue).send(producer.createTextMessage("over the wire"));
		c.start();
		assertEquals("over the wire", ((TextMessage) consumer.createConsumer(queue).receive(5000)).getText());
		c.close();
		// Closing the connection removes its entry right away.
		assertTrue(clients().isEmpty());
	}

	@Test
	void refusesClientsPastTheLimit() throws Exception {
		ConnectionFactory second = EngineFixture.remoteFactory("jms/ConnectionFactory");
		try (Connection first = EngineFixture.remoteFactory("jms/ConnectionFactory").createConnection()) {
			// With a limit of one, the second connection fails with ResourceAllocationException
			// while the first is open; once the first closes, the same factory connects.
			assertThrows(ResourceAllocationException.class, second::createConnection);
		}
		second.createConnection().close();
	}

	@Test
	void keepsALostClientForTheKeepAliveTime() throws Exception {
		Connection c = EngineFixture.remoteFactory("jms/ConnectionFactory").createConnection();
		((JMSRemoteEntry) ((JeusConnection) c).getEntry()).getTransport().stop();
		Thread.sleep(300);
		// After 300 ms, less than the one-second keep-alive, the entry is still there.
		assertEquals(1, clients().size(), "kept for a reconnect");
		// Checks every 100 ms for up to 5 seconds until the entry is dropped, leaving room for
		// timing beyond the one-second keep-alive.
		long end = System.currentTimeMillis() + 5000;
		while (!clients().isEmpty() && System.currentTimeMillis() < end)
			Thread.sleep(100);
		assertTrue(clients().isEmpty());
	}
}
