/*
 * Exercises durable subscriptions over remote connections to the example topic. It covers messages
 * kept while a subscriber is closed, a subscription defined in the broker configuration with a
 * selector, unsubscribe rules, refusal of a second active subscriber, and a selector change. Each
 * test uses its own client id so subscriptions of different tests stay apart. Publishing goes
 * through a separate short-lived connection.
 */
package jeus.jms.client;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicSubscriber;
import javax.naming.InitialContext;

import jeus.jms.test.EngineFixture;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** C3: durable subscribers through a remote connection. */
class DurableSubscriptionTest {
	static ConnectionFactory factory;
	static Topic topic;

	@BeforeAll
	static void start() throws Exception {
		// Before the engine starts, adds a durable subscription to the configuration for client id
		// client2, named selected, with selector k = 1. It therefore exists before any client
		// connects.
		EngineFixture.configure(xml -> xml.replace("</jms-resource>", "<durable-subscription><client-id>client2</client-id>"
				+ "<name>selected</name><destination-name>ExamplesTopic</destination-name><message-selector>k = 1</message-selector>"
				+ "</durable-subscription></jms-resource>"));
		EngineFixture.start();
		factory = EngineFixture.remoteFactory("jms/ConnectionFactory");
		topic = (Topic) new InitialContext().lookup("jms/ExamplesTopic");
	}

	static String text(Message m) throws Exception {
		return m == null ? null : ((TextMessage) m).getText();
	}

	static Connection connect(String clientID) throws Exception {
		Connection c = factory.createConnection();
		// A durable subscription is identified by client id and name, so the id is set before
		// start.
		c.setClientID(clientID);
		c.start();
		return c;
	}

	static void publish(String text) throws Exception {
		// Sending needs no start, and closing the connection closes the session with it.
		try (Connection c = factory.createConnection()) {
			Session s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
			s.createProducer(topic).send(s.createTextMessage(text));
		}
	}

	@Test
	void messagesAreKeptWhileTheSubscriberIsAway() throws Exception {
		try (Connection c = connect("c3")) {
			Session s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
			// Creating and at once closing the subscriber registers the subscription, so the
			// publish that follows is kept.
			s.createDurableSubscriber(topic, "away").close();
			publish("kept");
			TopicSubscriber back = s.createDurableSubscriber(topic, "away");
			assertEquals("kept", text(back.receive(5000)));
			back.close();
			s.unsubscribe("away");
		}
	}

	@Test
	void theConfiguredSubscriptionKeepsMessagesFromTheStart() throws Exception {
		// Published before client1 ever connects, so it is kept only if subscription durable1
		// already exists at this point.
		publish("configured");
		try (Connection c = connect("client1")) {
			Session s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
			TopicSubscriber sub = s.createDurableSubscriber(topic, "durable1");
			List<String> kept = new ArrayList<>();
			// Waits up to 5 s for the first message and 1 s for each later one, draining
			// everything kept, including messages from other tests. That is why contains is
			// checked rather than equality.
			for (Message m; (m = sub.receive(kept.isEmpty() ? 5000 : 1000)) != null;)
				kept.add(text(m));
			assertTrue(kept.contains("configured"), kept::toString);
		}
	}

	@Test
	void aSubscriberWithTheConfiguredSelectorGetsWhatWasKeptForIt() throws Exception {
		try (Connection p = factory.createConnection()) {
			Session ps = p.createSession(false, Session.AUTO_ACKNOWLEDGE);
			// k = 2 is sent first, so a subscription that ignored the selector would hold it.
			for (int k : new int[] { 2, 1 }) {
				Message m = ps.createTextMessage("k=" + k);
				m.setIntProperty("k", k);
				ps.createProducer(topic).send(m);
			}
		}
		try (Connection c = connect("client2")) {
			// Uses the same name and selector as the configured subscription, so it attaches to
			// that one rather than starting a fresh one.
			TopicSubscriber sub = c.createSession(false, Session.AUTO_ACKNOWLEDGE).createDurableSubscriber(topic, "selected", "k = 1", false);
			List<String> kept = new ArrayList<>();
			for (Message m; (m = sub.receive(kept.isEmpty() ? 5000 : 1000)) != null;)
				kept.add(text(m));
			assertTrue(kept.contains("k=1") && !kept.contains("k=2"), kept::toString);
		}
	}

	@Test
	void unsubscribeIsRefusedWhileActiveAndThenDropsTheSubscription() throws Exception {
		try (Connection c = connect("c3u")) {
			Session s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
			TopicSubscriber sub = s.createDurableSubscriber(topic, "gone");
			// Refused while a subscriber on it is open.
			assertThrows(JMSException.class, () -> s.unsubscribe("gone"));
			sub.close();
			s.unsubscribe("gone");
			publish("lost");
			// The subscriber made after the publish is a new subscription, so the message sent
			// after unsubscribing is not there.
			assertNull(s.createDurableSubscriber(topic, "gone").receive(300));
			// A name never subscribed is refused as well.
			assertThrows(JMSException.class, () -> s.unsubscribe("never"));
		}
	}

	@Test
	void aSecondSubscriberIsRefusedAndAChangedSelectorStartsAfresh() throws Exception {
		try (Connection c = connect("c3s")) {
			Session s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
			TopicSubscriber sub = s.createDurableSubscriber(topic, "sel", "k = 1", false);
			// A second subscriber on the same active subscription is refused.
			assertThrows(JMSException.class, () -> s.createDurableSubscriber(topic, "sel", "k = 1", false));
			sub.close();
			try (Connection p = factory.createConnection()) {
				Session ps = p.createSession(false, Session.AUTO_ACKNOWLEDGE);
				Message m = ps.createTextMessage("one");
				m.setIntProperty("k", 1);
				ps.createProducer(topic).send(m);
			}
			// Changing the selector to k = 2 replaces the subscription, so the k = 1 message kept
			// for the old one is not delivered.
			assertNull(s.createDurableSubscriber(topic, "sel", "k = 2", false).receive(300));
		}
	}
}
