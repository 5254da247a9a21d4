package jeus.jms.server.cluster;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;

import org.junit.jupiter.api.Test;

/** K1: two brokers of a cluster, each in its own JVM, on the loopback. */
class JMSClusterTest {
	static String server(String name) {
		return "<server><name>" + name + "</name><listen-address>127.0.0.1</listen-address><listen-port>0</listen-port>"
				+ "<jms-engine><service-config><name>jms</name></service-config>"
				+ "<connection-factory><name>ConnectionFactory</name></connection-factory></jms-engine></server>";
	}

	static final String DOMAIN = "<domain><name>domain1</name><servers>" + server("s1") + server("s2") + "</servers>"
			+ "<clusters><cluster><name>cluster1</name><servers><server-name>s1</server-name><server-name>s2</server-name></servers>"
			+ "<jms-resource><destination><name>DQ</name><type>queue</type></destination>"
			+ "<destination><name>DT</name><type>topic</type></destination></jms-resource></cluster></clusters></domain>";

	@Test
	void theBrokersShareQueuesTopicsSubscriptionsAndClientIDs() throws Exception {
		Path home = ClusterBroker.domain(DOMAIN);
		ClusterBroker s1 = ClusterBroker.start(home, "s1");
		ClusterBroker s2 = ClusterBroker.start(home, "s2");
		try (Connection c1 = s1.factory().createConnection(); Connection c2 = s2.factory().createConnection();
				Connection c3 = s1.factory().createConnection()) {
			c1.setClientID("client1");
			Session session1 = c1.createSession(false, Session.AUTO_ACKNOWLEDGE);
			Session session2 = c2.createSession(false, Session.AUTO_ACKNOWLEDGE);
			Topic topic = session1.createTopic("DT");
			session1.createDurableSubscriber(topic, "durable1").close();
			MessageConsumer queueOn2 = session2.createConsumer(session2.createQueue("DQ"));
			MessageConsumer topicOn1 = session1.createConsumer(topic);
			MessageConsumer topicOn2 = session2.createConsumer(session2.createTopic("DT"));
			// a shared subscription is one by its name and client ID: neither connection has one
			Session session3 = c3.createSession(false, Session.AUTO_ACKNOWLEDGE);
			MessageConsumer sharedOn1 = session3.createSharedConsumer(topic, "shared1");
			MessageConsumer sharedOn2 = session2.createSharedConsumer(session2.createTopic("DT"), "shared1");
			c1.start();
			c2.start();
			c3.start();
			session1.createProducer(session1.createQueue("DQ")).send(session1.createTextMessage("to the queue"));
			session1.createProducer(topic).send(session1.createTextMessage("to the topic"));
			assertEquals("to the queue", ((TextMessage) queueOn2.receive(10000)).getText());
			assertEquals("to the topic", ((TextMessage) topicOn1.receive(10000)).getText());
			assertEquals("to the topic", ((TextMessage) topicOn2.receive(10000)).getText());
			assertNull(topicOn1.receive(500), "a topic message comes back from the other broker");
			int shared = (sharedOn2.receive(5000) != null ? 1 : 0) + (sharedOn1.receive(500) != null ? 1 : 0);
			assertEquals(1, shared, "consumers of one shared subscription on both brokers");
			// the master relays a client ID to the other brokers after it is set, so s2 is asked once it has heard
			for (long end = System.currentTimeMillis() + 10000; !s2.cache("owner client1").equals("s1") && System.currentTimeMillis() < end;)
				Thread.sleep(100);
			try (Connection other = s2.factory().createConnection()) {
				assertThrows(JMSException.class, () -> other.setClientID("client1"));
			}
			c1.close();
			try (Connection again = connect(s2, "client1")) {
				Session session = again.createSession(false, Session.AUTO_ACKNOWLEDGE);
				MessageConsumer durable = session.createDurableSubscriber(session.createTopic("DT"), "durable1");
				again.start();
				assertEquals("to the topic", ((TextMessage) durable.receive(10000)).getText());
			}
		} finally {
			s2.stop();
			s1.stop();
		}
	}

	/** A connection of the client ID, once the broker has heard that the ID's last connection closed. */
	static Connection connect(ClusterBroker broker, String clientID) throws Exception {
		for (long end = System.currentTimeMillis() + 10000;; Thread.sleep(100)) {
			Connection connection = broker.factory().createConnection();
			try {
				connection.setClientID(clientID);
				return connection;
			} catch (JMSException inUse) {
				connection.close();
				if (System.currentTimeMillis() > end)
					throw inUse;
			}
		}
	}

	static void publish(ClusterBroker broker, String text) throws Exception {
		try (Connection c = broker.factory().createConnection()) {
			Session session = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
			session.createProducer(session.createTopic("DT")).send(session.createTextMessage(text));
		}
	}

	@Test
	void aSharedSubscriptionWhoseConsumersAreOnOneBrokerGetsWhatIsPublishedOnAnother() throws Exception {
		Path home = ClusterBroker.domain(DOMAIN);
		ClusterBroker s1 = ClusterBroker.start(home, "s1");
		ClusterBroker s2 = ClusterBroker.start(home, "s2");
		try (Connection c = s2.factory().createConnection()) {
			BlockingQueue<Message> heard = new LinkedBlockingQueue<>(), heardDurable = new LinkedBlockingQueue<>();
			Session listening = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
			Topic topic = listening.createTopic("DT");
			listening.createSharedConsumer(topic, "heard").setMessageListener(heard::add);
			listening.createSharedDurableConsumer(topic, "heardDurable").setMessageListener(heardDurable::add);
			Session session = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
			MessageConsumer shared = session.createSharedConsumer(topic, "solo");
			MessageConsumer durable = session.createSharedDurableConsumer(topic, "soloDurable");
			c.start();
			List<String> sent = List.of("m0", "m1", "m2");
			for (String text : sent)
				publish(s1, text);
			List<List<String>> got = List.of(new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
			for (int i = 0; i <= sent.size(); i++) {
				long wait = i < sent.size() ? 10000 : 500;
				got.get(0).add(text(shared.receive(wait)));
				got.get(1).add(text(durable.receive(wait)));
				got.get(2).add(text(heard.poll(wait, TimeUnit.MILLISECONDS)));
				got.get(3).add(text(heardDurable.poll(wait, TimeUnit.MILLISECONDS)));
			}
			List<String> once = new ArrayList<>(sent);
			once.add(null);
			assertEquals(List.of(once, once, once, once), got);
		} finally {
			s2.stop();
			s1.stop();
		}
	}

	@Test
	void listenersOnAnotherBrokerGetTheQueueAndDurableSubscriptionMessages() throws Exception {
		Path home = ClusterBroker.domain(DOMAIN);
		ClusterBroker s1 = ClusterBroker.start(home, "s1");
		ClusterBroker s2 = ClusterBroker.start(home, "s2");
		try (Connection c1 = connect(s1, "ledger")) {
			Session session1 = c1.createSession(false, Session.AUTO_ACKNOWLEDGE);
			session1.createDurableSubscriber(session1.createTopic("DT"), "ledger").close();
			c1.close();
			publish(s1, "while away");
			try (Connection c2 = connect(s2, "ledger"); Connection producing = s1.factory().createConnection()) {
				BlockingQueue<Message> queued = new LinkedBlockingQueue<>(), durable = new LinkedBlockingQueue<>();
				Session session2 = c2.createSession(false, Session.AUTO_ACKNOWLEDGE);
				session2.createConsumer(session2.createQueue("DQ")).setMessageListener(queued::add);
				session2.createDurableSubscriber(session2.createTopic("DT"), "ledger").setMessageListener(durable::add);
				c2.start();
				Session session = producing.createSession(false, Session.AUTO_ACKNOWLEDGE);
				for (String text : List.of("q0", "q1"))
					session.createProducer(session.createQueue("DQ")).send(session.createTextMessage(text));
				publish(s1, "after");
				List<String> got = new ArrayList<>();
				for (BlockingQueue<Message> heard : List.of(queued, queued, queued, durable, durable, durable))
					got.add(text(heard.poll(got.size() % 3 == 2 ? 500 : 10000, TimeUnit.MILLISECONDS)));
				assertEquals(Arrays.asList("q0", "q1", null, "while away", "after", null), got);
			}
		} finally {
			s2.stop();
			s1.stop();
		}
	}

	@Test
	void aSharedSubscriptionKeepsItsConsumersOnOneBrokerWhenThoseOnAnotherClose() throws Exception {
		Path home = ClusterBroker.domain(DOMAIN);
		ClusterBroker s1 = ClusterBroker.start(home, "s1");
		ClusterBroker s2 = ClusterBroker.start(home, "s2");
		try (Connection c1 = s1.factory().createConnection(); Connection c2 = s2.factory().createConnection()) {
			BlockingQueue<Message> heard = new LinkedBlockingQueue<>();
			Session session1 = c1.createSession(false, Session.AUTO_ACKNOWLEDGE);
			Session session2 = c2.createSession(false, Session.AUTO_ACKNOWLEDGE);
			MessageConsumer on1 = session1.createSharedConsumer(session1.createTopic("DT"), "pair");
			on1.setMessageListener(heard::add);
			MessageConsumer on2 = session2.createSharedConsumer(session2.createTopic("DT"), "pair");
			on2.setMessageListener(message -> {});
			c1.start();
			c2.start();
			on2.close();
			Thread.sleep(500); // s1 hears of the close in its own time
			for (String text : List.of("m0", "m1", "m2"))
				publish(s1, text);
			List<String> got = new ArrayList<>();
			for (int i = 0; i < 4; i++)
				got.add(text(heard.poll(i < 3 ? 10000 : 500, TimeUnit.MILLISECONDS)));
			assertEquals(Arrays.asList("m0", "m1", "m2", null), got);
			on1.close();
			publish(s1, "after all closed");
			MessageConsumer again = session2.createSharedConsumer(session2.createTopic("DT"), "pair");
			assertNull(again.receive(1000), "the subscription was dropped once no broker had a consumer");
		} finally {
			s2.stop();
			s1.stop();
		}
	}

	static String text(Message message) throws JMSException {
		return message == null ? null : ((TextMessage) message).getText();
	}

	@Test
	void aDurableSubscriptionStandsOnEveryBrokerUntilItIsRemoved() throws Exception {
		Path home = ClusterBroker.domain(DOMAIN);
		ClusterBroker s1 = ClusterBroker.start(home, "s1");
		ClusterBroker s2 = ClusterBroker.start(home, "s2");
		try {
			try (Connection c = connect(s2, "client2")) {
				Session session = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
				session.createDurableSubscriber(session.createTopic("DT"), "durable2").close();
			}
			publish(s1, "on s1");
			publish(s2, "on s2");
			try (Connection c = connect(s1, "client2")) {
				Session session = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
				MessageConsumer durable = session.createDurableSubscriber(session.createTopic("DT"), "durable2");
				c.start();
				Set<String> got = new HashSet<>();
				for (int i = 0; i < 2; i++) {
					TextMessage m = (TextMessage) durable.receive(10000);
					got.add(m == null ? null : m.getText());
				}
				assertEquals(Set.of("on s1", "on s2"), got);
				durable.close();
				session.unsubscribe("durable2");
			}
			publish(s2, "after the removal");
			try (Connection c = connect(s2, "client2")) {
				Session session = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
				MessageConsumer durable = session.createDurableSubscriber(session.createTopic("DT"), "durable2");
				c.start();
				assertNull(durable.receive(1000), "the subscription was removed on s2 too");
			}
		} finally {
			s2.stop();
			s1.stop();
		}
	}
}
