/*
 * Checks local transactions on the examples queue over two connections opened once: a remote one
 * with client ID tx, and one from the factory looked up in JNDI, which the field calls inVm. Sends
 * stay invisible until commit. Rollback undoes sends and redelivers received messages with the
 * redelivered flag set. Closing a transacted session rolls back its receive, and a non-transacted
 * session refuses commit and rollback. A durable subscriber's receive rolls back in the same way.
 */
package jeus.jms.client;

import static org.junit.jupiter.api.Assertions.*;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicSubscriber;
import javax.naming.InitialContext;

import jeus.jms.test.EngineFixture;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class TransactedSessionTest {
	static Connection connection, inVm;
	static Queue queue;

	@BeforeAll
	static void start() throws Exception {
		EngineFixture.start();
		InitialContext ctx = new InitialContext();
		connection = EngineFixture.remoteFactory("jms/ConnectionFactory").createConnection();
		inVm = ((ConnectionFactory) ctx.lookup("jms/ConnectionFactory")).createConnection();
		queue = (Queue) ctx.lookup("jms/ExamplesQueue");
		// The client ID is set before start and before any session exists, as JMS requires. The
		// durable subscription test depends on it.
		connection.setClientID("tx");
		connection.start();
		inVm.start();
	}

	@AfterAll
	static void stop() throws Exception {
		connection.close();
		inVm.close();
	}

	@ParameterizedTest(name = "remote {0}")
	@ValueSource(booleans = { false, true })
	void commitDeliversAndRollbackRedelivers(boolean remote) throws Exception {
		Session session = (remote ? connection : inVm).createSession(true, Session.SESSION_TRANSACTED);
		MessageProducer producer = session.createProducer(queue);
		MessageConsumer consumer = session.createConsumer(queue);
		producer.send(session.createTextMessage("dropped"));
		// Undoes the dropped send, so after the commit only kept is in the queue.
		session.rollback();
		producer.send(session.createTextMessage("kept"));
		assertNull(consumer.receiveNoWait(), "a send is not delivered before commit");
		session.commit();
		Message m = consumer.receive(5000);
		assertEquals("kept", ((TextMessage) m).getText());
		// The first delivery is unflagged. Rolling back the receive brings the same message back
		// with the redelivered flag set.
		assertFalse(m.getJMSRedelivered());
		session.rollback();
		m = consumer.receive(5000);
		assertEquals("kept", ((TextMessage) m).getText());
		assertTrue(m.getJMSRedelivered());
		session.commit();
		assertNull(consumer.receive(300));
		session.close();
	}

	@Test
	void closeRollsBackAndPlainSessionRefusesCommit() throws Exception {
		Session plain = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		assertThrows(javax.jms.IllegalStateException.class, plain::commit);
		assertThrows(javax.jms.IllegalStateException.class, plain::rollback);
		plain.createProducer(queue).send(plain.createTextMessage("taken back"));
		Session tx = connection.createSession(true, Session.SESSION_TRANSACTED);
		assertEquals("taken back", ((TextMessage) tx.createConsumer(queue).receive(5000)).getText());
		// Closing without commit rolls back the receive, so the plain consumer gets the message
		// again, flagged as redelivered.
		tx.close();
		Message m = plain.createConsumer(queue).receive(5000);
		assertEquals("taken back", ((TextMessage) m).getText());
		assertTrue(m.getJMSRedelivered());
		plain.close();
	}

	@Test
	void durableSubscriptionReceiveRollsBack() throws Exception {
		Topic topic = (Topic) new InitialContext().lookup("jms/ExamplesTopic");
		Session tx = connection.createSession(true, Session.SESSION_TRANSACTED);
		TopicSubscriber subscriber = tx.createDurableSubscriber(topic, "txsub");
		// The publish reaches the subscriber only after this commit, since it was made in the same
		// transacted session.
		tx.createProducer(topic).send(tx.createTextMessage("published"));
		tx.commit();
		assertEquals("published", ((TextMessage) subscriber.receive(5000)).getText());
		tx.rollback();
		Message m = subscriber.receive(5000);
		assertTrue(m.getJMSRedelivered());
		tx.commit();
		subscriber.close();
		// The subscriber is closed first, and unsubscribe then removes the durable subscription
		// txsub.
		tx.unsubscribe("txsub");
		tx.close();
	}
}
