/*
 * Exercises a queue over a remote connection: receiving synchronously and through a listener,
 * sending persistent messages, and the client, dups-ok and auto acknowledge modes with recover and
 * redelivery. The factory and queue are looked up once. Each test gets its own started connection,
 * and after each test a fresh session drains the queue so that nothing one test leaves reaches the
 * next. receiveOne opens a short-lived session in a given mode and reads one text or null, which
 * tests use to see whether a message is still on the queue.
 */
package jeus.jms.client;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.DeliveryMode;
import javax.jms.IllegalStateException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.naming.InitialContext;

import jeus.jms.server.store.PersistenceStoreManager;
import jeus.jms.server.store.anonymous.AnonymousMessageStore;
import jeus.jms.test.EngineFixture;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** C1 and P1 through a remote connection. */
class PointToPointTest {
	static ConnectionFactory factory;
	static Queue queue;
	/**
	 * Per test: set in connect and closed in close.
	 */
	Connection connection;

	@BeforeAll
	static void start() throws Exception {
		EngineFixture.start();
		factory = EngineFixture.remoteFactory("jms/ConnectionFactory");
		queue = (Queue) new InitialContext().lookup("jms/ExamplesQueue");
	}

	@BeforeEach
	void connect() throws Exception {
		connection = factory.createConnection();
		connection.start();
	}

	@AfterEach
	void close() throws Exception {
		// Receives with a 200 ms timeout until nothing arrives, emptying the queue before the
		// connection closes.
		try (Session s = connection.createSession(false, Session.AUTO_ACKNOWLEDGE)) {
			MessageConsumer drain = s.createConsumer(queue);
			while (drain.receive(200) != null)
				;
		}
		connection.close();
	}

	/**
	 * Each text gets its own producer in one auto-acknowledge session, which is closed on return.
	 */
	void send(String... texts) throws Exception {
		try (Session s = connection.createSession(false, Session.AUTO_ACKNOWLEDGE)) {
			for (String text : texts)
				s.createProducer(queue).send(s.createTextMessage(text));
		}
	}

	static String text(Message m) throws Exception {
		// Maps a null message to null, so a timed-out receive can be checked with assertNull.
		return m == null ? null : ((TextMessage) m).getText();
	}

	@Test
	void receivesSynchronouslyAndThroughAListener() throws Exception {
		send("one", "two");
		Session s = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		MessageConsumer consumer = s.createConsumer(queue);
		assertEquals("one", text(consumer.receive(5000)));
		// Capacity 2 bounds the listener's queue; add would throw if the queue were full.
		BlockingQueue<Message> got = new ArrayBlockingQueue<>(2);
		// The consumer already received synchronously and now gets a listener, so the second
		// message goes to the listener.
		consumer.setMessageListener(got::add);
		assertEquals("two", text(got.poll(5, TimeUnit.SECONDS)));
		s.close();
		// Both messages were auto-acknowledged, so after the session closes, a new receive within
		// 2 seconds finds nothing.
		assertNull(receiveOne(Session.AUTO_ACKNOWLEDGE), "auto-acknowledged messages are gone");
	}

	@Test
	void persistentMessagesGoThroughTheAnonymousStores() throws Exception {
		// Checks that the engine's message store is the anonymous one, so the persistent send
		// below goes through it.
		assertInstanceOf(AnonymousMessageStore.class, PersistenceStoreManager.getInstance().getMessageStore());
		try (Session s = connection.createSession(false, Session.AUTO_ACKNOWLEDGE)) {
			s.createProducer(queue).send(s.createTextMessage("kept"), DeliveryMode.PERSISTENT, Message.DEFAULT_PRIORITY, Message.DEFAULT_TIME_TO_LIVE);
		}
		assertEquals("kept", receiveOne(Session.AUTO_ACKNOWLEDGE));
	}

	String receiveOne(int mode) throws Exception {
		// The session is closed on return; in client-acknowledge mode an unacknowledged message
		// goes back to the queue.
		try (Session s = connection.createSession(false, mode)) {
			return text(s.createConsumer(queue).receive(2000));
		}
	}

	@Test
	void clientAcknowledgeKeepsWhatIsNotAcknowledged() throws Exception {
		send("a");
		Session s = connection.createSession(false, Session.CLIENT_ACKNOWLEDGE);
		assertEquals("a", text(s.createConsumer(queue).receive(5000)));
		// Closing without acknowledging returns "a" to the queue, so the next session gets it
		// again with the redelivered flag set.
		s.close();
		Session again = connection.createSession(false, Session.CLIENT_ACKNOWLEDGE);
		Message a = again.createConsumer(queue).receive(5000);
		assertEquals("a", text(a));
		assertTrue(a.getJMSRedelivered());
		// Acknowledging in the second session removes the message, which the final null receive
		// confirms.
		a.acknowledge();
		again.close();
		assertNull(receiveOne(Session.AUTO_ACKNOWLEDGE));
	}

	@Test
	void dupsOkAcknowledges() throws Exception {
		send("d");
		assertEquals("d", receiveOne(Session.DUPS_OK_ACKNOWLEDGE));
		assertNull(receiveOne(Session.AUTO_ACKNOWLEDGE));
	}

	@Test
	void recoverRedelivers() throws Exception {
		send("r");
		Session s = connection.createSession(false, Session.CLIENT_ACKNOWLEDGE);
		MessageConsumer consumer = s.createConsumer(queue);
		Message first = consumer.receive(5000);
		assertFalse(first.getJMSRedelivered());
		// recover restarts delivery from the first unacknowledged message, so the same consumer
		// gets the same message ID again, flagged as redelivered.
		s.recover();
		Message second = consumer.receive(5000);
		assertEquals(first.getJMSMessageID(), second.getJMSMessageID());
		assertTrue(second.getJMSRedelivered());
		second.acknowledge();
		s.close();
		assertNull(receiveOne(Session.AUTO_ACKNOWLEDGE));
	}

	@Test
	void closedSessionRefusesCalls() throws Exception {
		Session s = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		s.close();
		// This is the javax.jms IllegalStateException imported above, not the java.lang one.
		assertThrows(IllegalStateException.class, () -> s.createProducer(queue));
		assertThrows(IllegalStateException.class, () -> s.createTextMessage());
	}
}
