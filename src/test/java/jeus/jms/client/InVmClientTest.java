/*
 * Checks that a connection from the factory found in JNDI inside the broker's VM uses the local
 * entry pair, and that a message makes the round trip. It also checks that closing the connection
 * removes its client entry from the broker.
 */
package jeus.jms.client;

import static org.junit.jupiter.api.Assertions.*;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.naming.InitialContext;

import jeus.jms.client.facility.connection.JeusConnection;
import jeus.jms.server.JMSEngine;
import jeus.jms.server.JMSLocalClientEntry;
import jeus.jms.server.JMSLocalServerEntry;
import jeus.jms.test.EngineFixture;
import org.junit.jupiter.api.Test;

/** E3: a client in the broker's VM reaches it through the in-VM entry pair, without a socket. */
class InVmClientTest {
	@Test
	void sendsAndReceivesInTheBrokersVm() throws Exception {
		EngineFixture.start();
		InitialContext ctx = new InitialContext();
		Queue queue = (Queue) ctx.lookup("jms/ExamplesQueue");
		Connection c = ((ConnectionFactory) ctx.lookup("jms/ConnectionFactory")).createConnection();
		assertInstanceOf(JMSLocalServerEntry.class, ((JeusConnection) c).getEntry());
		assertInstanceOf(JMSLocalClientEntry.class,
				JMSEngine.getJMSServiceChannelManager().getAllClientEntries().iterator().next());
		Session s = c.createSession(false, Session.CLIENT_ACKNOWLEDGE);
		s.createProducer(queue).send(s.createTextMessage("in the VM"));
		// Started only after the send: sending works on a stopped connection, while receiving
		// waits for start.
		c.start();
		TextMessage m = (TextMessage) s.createConsumer(queue).receive(5000);
		assertEquals("in the VM", m.getText());
		m.acknowledge();
		c.close();
		// No client entry is left once the connection closes.
		assertTrue(JMSEngine.getJMSServiceChannelManager().getAllClientEntries().isEmpty());
	}
}
