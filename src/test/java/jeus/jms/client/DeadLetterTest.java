/*
 * Each test sends through the remote connection to the example queue and checks where the message
 * ends up. A redelivery limit is set per message through a property, and a session recover or
 * rollback counts as a redelivery. Once the count passes the limit, the message is no longer
 * delivered and appears on the dead-letter queue instead. That queue is read through a plain queue
 * reference built from its name.
 */
package jeus.jms.client;

import static org.junit.jupiter.api.Assertions.*;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.naming.InitialContext;

import jeus.jms.server.manager.DestinationUtil;
import jeus.jms.test.EngineFixture;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** E6: expiry, redelivery limit and the dead-letter queue JEUSMQ_DLQ, through a remote connection. */
class DeadLetterTest {
	static Connection connection;
	static Queue queue;
	static Queue dlq;

	@BeforeAll
	static void start() throws Exception {
		EngineFixture.start();
		ConnectionFactory factory = EngineFixture.remoteFactory("jms/ConnectionFactory");
		queue = (Queue) new InitialContext().lookup("jms/ExamplesQueue");
		connection = factory.createConnection();
		connection.start();
		dlq = connection.createSession(false, Session.AUTO_ACKNOWLEDGE).createQueue("JEUSMQ_DLQ");
	}

	@AfterAll
	static void close() throws Exception {
		connection.close();
	}

	static String text(Message m) throws Exception {
		return m == null ? null : ((TextMessage) m).getText();
	}

	@Test
	void aMessageRedeliveredPastItsLimitGoesToTheDeadLetterQueue() throws Exception {
		Session s = connection.createSession(false, Session.CLIENT_ACKNOWLEDGE);
		// Taken first, so the final count is compared with whatever the queue already held from
		// earlier tests.
		long arrived = DestinationUtil.getDeadLetterQueue().getMessageCount();
		TextMessage poison = s.createTextMessage("poison");
		// With limit 1, the first delivery plus one redelivery are allowed; the second recover
		// pushes the message past the limit.
		poison.setIntProperty("JMS_JEUS_RedeliveryLimit", 1);
		s.createProducer(queue).send(poison);
		MessageConsumer consumer = s.createConsumer(queue);
		Message first = consumer.receive(5000);
		assertEquals("poison", text(first));
		s.recover();
		Message again = consumer.receive(5000);
		assertEquals("poison", text(again));
		assertTrue(again.getJMSRedelivered());
		s.recover();
		// A short 300 ms wait is enough, since the message should already have left the queue.
		assertNull(consumer.receive(300), "past its limit it is not delivered again");
		s.close();
		try (Session d = connection.createSession(false, Session.AUTO_ACKNOWLEDGE)) {
			assertEquals("poison", text(d.createConsumer(dlq).receive(5000)));
		}
		assertEquals(arrived + 1, DestinationUtil.getDeadLetterQueue().getMessageCount(), "it arrives there once");
	}

	@Test
	void aRolledBackMessagePastItsLimitGoesToTheDeadLetterQueue() throws Exception {
		Session s = connection.createSession(true, Session.SESSION_TRANSACTED);
		TextMessage poison = s.createTextMessage("rolled");
		// With limit 0 no redelivery is allowed, so the first rollback sends the message on.
		poison.setIntProperty("JMS_JEUS_RedeliveryLimit", 0);
		s.createProducer(queue).send(poison);
		// Commits so the send is visible before the same transacted session consumes it.
		s.commit();
		MessageConsumer consumer = s.createConsumer(queue);
		assertEquals("rolled", text(consumer.receive(5000)));
		s.rollback();
		assertNull(consumer.receive(300));
		s.close();
		try (Session d = connection.createSession(false, Session.AUTO_ACKNOWLEDGE)) {
			assertEquals("rolled", text(d.createConsumer(dlq).receive(5000)));
		}
	}

	@Test
	void anExpiredMessageIsNotDeliveredFromAQueueOrToASubscriber() throws Exception {
		try (Session s = connection.createSession(false, Session.AUTO_ACKNOWLEDGE)) {
			Topic topic = (Topic) new InitialContext().lookup("jms/ExamplesTopic");
			// Created before publishing, since a non-durable subscriber only gets messages
			// published while it exists.
			MessageConsumer subscriber = s.createConsumer(topic);
			for (Destination d : new Destination[] { queue, topic }) {
				// The stale copy lives 100 ms and the fresh one 60 s, both non-persistent.
				s.createProducer(d).send(s.createTextMessage("stale"), DeliveryMode.NON_PERSISTENT, Message.DEFAULT_PRIORITY, 100);
				s.createProducer(d).send(s.createTextMessage("fresh"), DeliveryMode.NON_PERSISTENT, Message.DEFAULT_PRIORITY, 60000);
			}
			// 300 ms is past the stale message's 100 ms, while the fresh one has most of its
			// minute left.
			Thread.sleep(300);
			// The queue consumer can be created late because the queue holds both messages until
			// then.
			MessageConsumer consumer = s.createConsumer(queue);
			for (MessageConsumer c : new MessageConsumer[] { consumer, subscriber }) {
				assertEquals("fresh", text(c.receive(5000)));
				// The stale copy was sent first, so the assertion above already rules it out; this
				// one checks nothing else follows.
				assertNull(c.receive(300));
			}
		}
	}
}
