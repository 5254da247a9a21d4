package jeus.jms.server.store;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.XAConnection;
import javax.jms.XAConnectionFactory;
import javax.jms.XASession;
import javax.transaction.xa.XAResource;

import jeus.jms.common.util.JMSXid;
import jeus.jms.server.JMSEngine;
import jeus.jms.server.manager.DestinationUtil;
import jeus.jms.test.EngineFixture;
import org.junit.jupiter.api.Test;

/**
 * What the JDBC and journal stores share: persistent messages, a made destination and a durable
 * subscription outlive a restart (P2, P3); a prepared XA transaction comes back pending (P4).
 * The methods of a subclass run one after the other on one engine.
 */
abstract class StoreRestartCase {
	static JMSEngine engine;

	/** The shipped configuration with the given persistence store and an XA connection factory. */
	static void configure(String store) throws Exception {
		EngineFixture.configure(xml -> xml.replace("<connection-factory>", "<persistence-store>" + store
				+ "</persistence-store><connection-factory><name>XAFactory</name><export-name>jms/XAConnectionFactory</export-name>"
				+ "<type>xa</type></connection-factory><connection-factory>"));
		engine = EngineFixture.start();
	}

	static ConnectionFactory factory() throws Exception {
		return EngineFixture.remoteFactory("jms/ConnectionFactory");
	}

	static XAConnection xaConnection() throws Exception {
		return ((XAConnectionFactory) EngineFixture.remoteFactory("jms/XAConnectionFactory")).createXAConnection();
	}

	static JMSEngine restart() throws Exception {
		engine.stopEngine(-1L);
		engine.destroyEngine();
		return engine = EngineFixture.start();
	}

	static List<String> drain(MessageConsumer consumer) throws Exception {
		List<String> texts = new ArrayList<>();
		for (Message m; (m = consumer.receive(texts.isEmpty() ? 3000 : 1000)) != null;)
			texts.add(((TextMessage) m).getText());
		return texts;
	}

	static void send(Session s, Destination d, String text, int mode) throws Exception {
		MessageProducer p = s.createProducer(d);
		p.setDeliveryMode(mode);
		p.send(s.createTextMessage(text));
	}

	@Test
	void persistentStateOutlivesARestart() throws Exception {
		try (Connection c = factory().createConnection()) {
			c.setClientID("store");
			Session s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
			Queue made = s.createQueue("MadeQueue?create");
			Topic topic = s.createTopic("ExamplesTopic");
			s.createDurableSubscriber(topic, "kept").close();
			send(s, made, "consumed", DeliveryMode.PERSISTENT);
			c.start();
			MessageConsumer consumer = s.createConsumer(made);
			assertEquals("consumed", ((TextMessage) consumer.receive(3000)).getText());
			consumer.close();
			for (Destination d : new Destination[] { s.createQueue("ExamplesQueue"), made, topic }) {
				send(s, d, "persistent", DeliveryMode.PERSISTENT);
				send(s, d, "non-persistent", DeliveryMode.NON_PERSISTENT);
			}
			// received and not acknowledged: the subscription holds both when the engine stops
			Session unacknowledged = c.createSession(false, Session.CLIENT_ACKNOWLEDGE);
			assertEquals(List.of("persistent", "non-persistent"), drain(unacknowledged.createDurableSubscriber(topic, "kept")));
		}
		restart();
		assertNotNull(DestinationUtil.getDestinationManagerWithoutException("MadeQueue"), "a made destination comes back");
		try (Connection c = factory().createConnection()) {
			c.setClientID("store");
			c.start();
			Session s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
			assertEquals(List.of("persistent"), drain(s.createConsumer(s.createQueue("ExamplesQueue"))));
			assertEquals(List.of("persistent"), drain(s.createConsumer(s.createQueue("MadeQueue"))), "a consumed message is not recovered");
			assertEquals(List.of("persistent"), drain(s.createDurableSubscriber(s.createTopic("ExamplesTopic"), "kept")));
		}
	}

	/** A restart in the same 100-second window hands out the entry IDs, and so the message IDs, of the run before. */
	@Test
	void aMessageSentSoonAfterARestartKeepsTheRecoveredOne() throws Exception {
		for (String text : new String[] { "recovered", "new" }) {
			restart();
			try (Connection c = factory().createConnection()) {
				Session s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
				send(s, s.createQueue("ExamplesQueue"), text, DeliveryMode.PERSISTENT);
			}
		}
		try (Connection c = factory().createConnection()) {
			c.start();
			Session s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
			assertEquals(List.of("recovered", "new"), drain(s.createConsumer(s.createQueue("ExamplesQueue"))));
		}
	}

	@Test
	void aPreparedTransactionIsPendingAfterARestartAndCommits() throws Exception {
		JMSXid xid = new JMSXid(new byte[] { 7, 7 }, new byte[] { 1 }, 4660);
		try (Connection c = factory().createConnection()) {
			Session s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
			send(s, s.createQueue("ExamplesQueue"), "consumed", DeliveryMode.PERSISTENT);
		}
		try (XAConnection c = xaConnection()) {
			c.start();
			XASession s = c.createXASession();
			XAResource xa = s.getXAResource();
			Queue queue = s.createQueue("ExamplesQueue");
			MessageConsumer consumer = s.createConsumer(queue);
			xa.start(xid, XAResource.TMNOFLAGS);
			assertEquals("consumed", ((TextMessage) consumer.receive(3000)).getText());
			send(s, queue, "in-doubt", DeliveryMode.PERSISTENT);
			xa.end(xid, XAResource.TMSUCCESS);
			assertEquals(XAResource.XA_OK, xa.prepare(xid));
		}
		restart();
		try (XAConnection c = xaConnection();
				Connection plain = factory().createConnection()) {
			XAResource xa = c.createXASession().getXAResource();
			assertEquals(List.of(xid), List.of(xa.recover(XAResource.TMSTARTRSCAN)));
			plain.start();
			Session s = plain.createSession(false, Session.AUTO_ACKNOWLEDGE);
			MessageConsumer consumer = s.createConsumer(s.createQueue("ExamplesQueue"));
			assertNull(consumer.receive(500), "the pending transaction holds both messages");
			xa.commit(xid, false);
			assertEquals(List.of("in-doubt"), drain(consumer));
			assertEquals(0, xa.recover(XAResource.TMSTARTRSCAN).length);
		}
		restart();
		try (Connection c = factory().createConnection()) {
			c.start();
			Session s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
			assertNull(s.createConsumer(s.createQueue("ExamplesQueue")).receive(500), "the commit is kept");
		}
	}
}
