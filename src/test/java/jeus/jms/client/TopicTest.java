/*
 * Checks non-durable publish/subscribe on the examples topic over one remote connection, which
 * start() opens and starts and close() shuts after all tests. Each test makes its own session on
 * that connection and closes it at the end. The tests cover these cases: every subscriber gets
 * each message in order, and a noLocal consumer skips its own connection's messages. A subscriber
 * sees only what is published while it exists. A receive that timed out does not cause another
 * subscriber to get a later message twice.
 */
package jeus.jms.client;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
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

/** C2: publish/subscribe to a topic, non-durable, through a remote connection. */
class TopicTest {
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

	static String text(Message m) throws Exception {
		return m == null ? null : ((TextMessage) m).getText();
	}

	@Test
	void everySubscriberGetsEachMessage() throws Exception {
		Session s = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		// Both consumers exist before the first send, so each is owed both messages in send order.
		MessageConsumer a = s.createConsumer(topic), b = s.createConsumer(topic);
		s.createProducer(topic).send(s.createTextMessage("one"));
		s.createProducer(topic).send(s.createTextMessage("two"));
		assertEquals("one", text(a.receive(5000)));
		assertEquals("two", text(a.receive(5000)));
		assertEquals("one", text(b.receive(5000)));
		assertEquals("two", text(b.receive(5000)));
		s.close();
	}

	@Test
	void noLocalSkipsTheOwnConnectionsMessages() throws Exception {
		Session s = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		// Null selector with noLocal true: messages published through this same connection are
		// skipped.
		MessageConsumer noLocal = s.createConsumer(topic, null, true);
		s.createProducer(topic).send(s.createTextMessage("own"));
		// The other connection closes right after its send, and its message is still expected to
		// reach noLocal.
		try (Connection other = factory.createConnection()) {
			Session o = other.createSession(false, Session.AUTO_ACKNOWLEDGE);
			o.createProducer(topic).send(o.createTextMessage("other"));
		}
		assertEquals("other", text(noLocal.receive(5000)));
		// The 300 ms wait shows the own message was dropped, not just delayed.
		assertNull(noLocal.receive(300));
		s.close();
	}

	@Test
	void aSubscriberGetsOnlyWhatIsPublishedWhileItIsSubscribed() throws Exception {
		Session s = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		MessageConsumer first = s.createConsumer(topic);
		s.createProducer(topic).send(s.createTextMessage("early"));
		assertEquals("early", text(first.receive(5000)));
		first.close();
		// Published while no consumer is open, this message is kept for no one, so the later
		// consumer must get only the next one.
		s.createProducer(topic).send(s.createTextMessage("gone"));
		MessageConsumer late = s.createConsumer(topic);
		s.createProducer(topic).send(s.createTextMessage("late"));
		assertEquals("late", text(late.receive(5000)));
		assertNull(late.receive(300));
		s.close();
	}

	@Test
	void aMessageHandedBackAfterAReceiveGaveUpReachesNoOtherSubscriber() throws Exception {
		try (Connection other = factory.createConnection()) {
			Session listening = other.createSession(false, Session.AUTO_ACKNOWLEDGE);
			BlockingQueue<String> heard = new LinkedBlockingQueue<>();
			listening.createConsumer(topic).setMessageListener(m -> {
				try { heard.add(text(m)); } catch (Exception e) { heard.add(e.toString()); }
			});
			other.start();
			Session s = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			MessageConsumer giving = s.createConsumer(topic);
			// This receive gives up after 200 ms with nothing there. The rest of the test checks
			// that the abandoned wait does not make the next message reach the listener a second
			// time.
			assertNull(giving.receive(200));
			s.createProducer(topic).send(s.createTextMessage("once"));
			assertEquals("once", heard.poll(5, TimeUnit.SECONDS));
			assertEquals("once", text(giving.receive(5000)));
			// A further second of silence shows the listener heard exactly one copy.
			assertNull(heard.poll(1, TimeUnit.SECONDS));
			s.close();
		}
	}
}
