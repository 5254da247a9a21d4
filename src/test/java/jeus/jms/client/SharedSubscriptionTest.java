/*
 * Checks JMS 2.0 shared subscriptions on a topic. Consumers of one shared name split its messages;
 * a shared durable subscription keeps messages while no consumer is open, until it is
 * unsubscribed; a non-durable shared subscription ends with its last consumer; and a durable name
 * cannot be both shared and unshared. drain takes messages from the given consumers in turn until
 * a full pass finds none, failing on any text seen twice. Most tests use one shared started
 * connection; the durable tests open their own with a client ID.
 */
package jeus.jms.client;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.naming.InitialContext;

import jeus.jms.test.EngineFixture;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** C4: JMS 2.0 shared and shared durable consumers through a remote connection. */
class SharedSubscriptionTest {
	static ConnectionFactory factory;
	static Topic topic;
	static Connection connection;

	@BeforeAll
	static void start() throws Exception {
		EngineFixture.start();
		factory = EngineFixture.remoteFactory("jms/ConnectionFactory");
		topic = (Topic) new InitialContext().lookup("jms/ExamplesTopic");
		connection = factory.createConnection();
		connection.start();
	}

	@AfterAll
	static void close() throws Exception {
		connection.close();
	}

	static void publish(Session s, String... texts) throws Exception {
		for (String text : texts)
			s.createProducer(topic).send(s.createTextMessage(text));
	}

	/** What the consumers got together; each message once. */
	static Set<String> drain(MessageConsumer... consumers) throws Exception {
		Set<String> got = new HashSet<>();
		// Each pass gives every consumer 300 ms; the loop ends after the first pass in which none
		// of them received anything.
		for (boolean any = true; any;) {
			any = false;
			for (MessageConsumer c : consumers) {
				Message m = c.receive(300);
				if (m != null) {
					assertTrue(got.add(((TextMessage) m).getText()), "delivered twice");
					any = true;
				}
			}
		}
		return got;
	}

	@Test
	void consumersOfOneSubscriptionShareItsMessages() throws Exception {
		Session s = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		// A plain subscriber gets its own copy of every message, which is checked against the
		// shared set at the end.
		MessageConsumer all = s.createConsumer(topic);
		Set<String> fromA = ConcurrentHashMap.newKeySet(), fromB = ConcurrentHashMap.newKeySet();
		// Counts down once per message in either listener; reaching zero means all four published
		// messages went to one of the shared consumers.
		CountDownLatch four = new CountDownLatch(4);
		Session sa = connection.createSession(false, Session.AUTO_ACKNOWLEDGE), sb = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		listen(sa.createSharedConsumer(topic, "shared"), fromA, four);
		listen(sb.createSharedConsumer(topic, "shared"), fromB, four);
		publish(s, "1", "2", "3", "4");
		assertTrue(four.await(5, TimeUnit.SECONDS));
		// Both listeners got at least one message, so the messages were split between the
		// consumers rather than all going to one.
		assertFalse(fromA.isEmpty() || fromB.isEmpty(), fromA + " " + fromB);
		fromA.addAll(fromB);
		assertEquals(Set.of("1", "2", "3", "4"), fromA);
		assertEquals(Set.of("1", "2", "3", "4"), drain(all));
		sa.close();
		sb.close();
		s.close();
	}

	static void listen(MessageConsumer consumer, Set<String> got, CountDownLatch latch) throws Exception {
		consumer.setMessageListener(m -> {
			try {
				got.add(((TextMessage) m).getText());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			latch.countDown();
		});
	}

	@Test
	void aSharedDurableSubscriptionKeepsMessagesUntilUnsubscribed() throws Exception {
		try (Connection c = factory.createConnection()) {
			c.setClientID("c4");
			c.start();
			Session s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
			// Creating and closing the consumer creates the durable subscription, so "kept",
			// published while no consumer is open, is stored for it.
			s.createSharedDurableConsumer(topic, "sd").close();
			publish(s, "kept");
			MessageConsumer a = s.createSharedDurableConsumer(topic, "sd"), b = s.createSharedDurableConsumer(topic, "sd");
			assertEquals(Set.of("kept"), drain(a, b));
			a.close();
			b.close();
			// Unsubscribing comes after both consumers are closed; "lost", published afterwards,
			// is not kept, and the new consumer starts a fresh, empty subscription.
			s.unsubscribe("sd");
			publish(s, "lost");
			assertTrue(drain(s.createSharedDurableConsumer(topic, "sd")).isEmpty());
		}
	}

	@Test
	void aSharedSubscriptionEndsWithItsLastConsumer() throws Exception {
		Session s = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		// Closing the only consumer ends the non-durable shared subscription, so "lost" has no
		// subscription to hold it.
		s.createSharedConsumer(topic, "ends").close();
		publish(s, "lost");
		assertTrue(drain(s.createSharedConsumer(topic, "ends")).isEmpty());
		s.close();
	}

	@Test
	void aDurableNameIsEitherSharedOrNotAndIsKeptWhileActive() throws Exception {
		try (Connection c = factory.createConnection()) {
			c.setClientID("c4r");
			Session s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
			MessageConsumer plain = s.createDurableSubscriber(topic, "d");
			// The name d is held by an unshared durable subscriber, so a shared one with the same
			// name is refused.
			assertThrows(JMSException.class, () -> s.createSharedDurableConsumer(topic, "d"));
			plain.close();
			s.unsubscribe("d");
			MessageConsumer shared = s.createSharedDurableConsumer(topic, "d");
			// Unsubscribing is refused while a consumer on the subscription is open.
			assertThrows(JMSException.class, () -> s.unsubscribe("d"));
			shared.close();
			s.unsubscribe("d");
		}
	}
}
