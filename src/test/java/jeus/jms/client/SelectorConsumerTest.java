/*
 * Checks message selectors on queue consumers, queue listeners and topic subscribers over one
 * shared remote connection that is started once for all tests. send tags each text message with a
 * color string property and a size int property, and uses the size as the priority, so selectors
 * can test both properties and the JMSPriority header. Messages a queue consumer does not select
 * stay on the queue for other consumers, while each topic subscriber filters its own copy.
 */
package jeus.jms.client;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.InvalidSelectorException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.naming.InitialContext;

import jeus.jms.test.EngineFixture;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** C5: message selectors on queue and topic consumers, through a remote connection. */
class SelectorConsumerTest {
	static Connection connection;
	static Queue queue;
	static Topic topic;

	@BeforeAll
	static void start() throws Exception {
		EngineFixture.start();
		ConnectionFactory factory = EngineFixture.remoteFactory("jms/ConnectionFactory");
		queue = (Queue) new InitialContext().lookup("jms/ExamplesQueue");
		topic = (Topic) new InitialContext().lookup("jms/ExamplesTopic");
		connection = factory.createConnection();
		connection.start();
	}

	@AfterAll
	static void close() throws Exception {
		connection.close();
	}

	/**
	 * The size doubles as the priority, so it must stay within 0 to 9; a time to live of 0 means
	 * the message does not expire.
	 */
	static void send(Session s, Destination d, String color, int size) throws Exception {
		MessageProducer p = s.createProducer(d);
		TextMessage m = s.createTextMessage(color + size);
		m.setStringProperty("color", color);
		m.setIntProperty("size", size);
		p.send(m, javax.jms.DeliveryMode.NON_PERSISTENT, size, 0);
	}

	static String text(Message m) throws Exception {
		return m == null ? null : ((TextMessage) m).getText();
	}

	/**
	 * Wraps a checked exception from reading the text in a RuntimeException, because a listener
	 * cannot throw checked exceptions.
	 */
	static MessageListener into(BlockingQueue<String> got) {
		return m -> {
			try {
				got.add(text(m));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		};
	}

	@Test
	void aQueueConsumerGetsOnlyWhatItSelectsAndLeavesTheRest() throws Exception {
		Session s = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		send(s, queue, "red", 1);
		send(s, queue, "blue", 2);
		send(s, queue, "red", 3);
		// Only red3 passes both parts: red1 fails size > 1, and blue2 fails the color test.
		MessageConsumer red = s.createConsumer(queue, "color = 'red' AND size > 1");
		assertEquals("red3", text(red.receive(5000)));
		assertNull(red.receive(300));
		// Closing the selective consumer lets the plain consumer take red1 and blue2, still in
		// send order.
		red.close();
		MessageConsumer rest = s.createConsumer(queue);
		assertEquals("red1", text(rest.receive(5000)));
		assertEquals("blue2", text(rest.receive(5000)));
		assertNull(rest.receive(300));
		s.close();
	}

	@Test
	void aQueueHandsEachArrivingMessageToAListenerThatSelectsIt() throws Exception {
		Session s = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		BlockingQueue<String> red = new LinkedBlockingQueue<>(), blue = new LinkedBlockingQueue<>();
		// Two listeners on the same session split the queue by color; each arriving message goes
		// to the listener whose selector matches it.
		s.createConsumer(queue, "color = 'red'").setMessageListener(into(red));
		s.createConsumer(queue, "color = 'blue'").setMessageListener(into(blue));
		Session p = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		for (int i = 0; i < 3; i++) {
			send(p, queue, "blue", i);
			send(p, queue, "red", i);
		}
		for (int i = 0; i < 3; i++) {
			// Each listener's queue keeps send order, so red0 to red2 and blue0 to blue2 arrive in
			// turn.
			assertEquals("red" + i, red.poll(5, TimeUnit.SECONDS));
			assertEquals("blue" + i, blue.poll(5, TimeUnit.SECONDS));
		}
		s.close();
		p.close();
	}

	@Test
	void topicSubscribersSelectEachTheirOwn() throws Exception {
		Session s = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		MessageConsumer blue = s.createConsumer(topic, "color IN ('blue', 'green')");
		// red4 matches by LIKE, where _ stands for one character, and white7 matches by priority 7
		// >= 5; blue2 matches neither part.
		MessageConsumer high = s.createConsumer(topic, "JMSPriority >= 5 OR color LIKE 'r_d'");
		send(s, topic, "blue", 2);
		send(s, topic, "red", 4);
		send(s, topic, "white", 7);
		assertEquals("blue2", text(blue.receive(5000)));
		assertNull(blue.receive(300));
		assertEquals("red4", text(high.receive(5000)));
		assertEquals("white7", text(high.receive(5000)));
		assertNull(high.receive(300));
		s.close();
	}

	@Test
	void aSelectorThatDoesNotParseIsRefused() throws Exception {
		Session s = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		// A doubled operator and a comparison with nothing on its right both fail to parse, on the
		// queue and on the topic alike.
		assertThrows(InvalidSelectorException.class, () -> s.createConsumer(queue, "color = = 'red'"));
		assertThrows(InvalidSelectorException.class, () -> s.createConsumer(topic, "size >"));
		s.close();
	}
}
