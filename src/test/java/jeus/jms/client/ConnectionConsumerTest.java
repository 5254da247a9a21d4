/*
 * Checks connection consumers over both a remote and an in-VM connection. Messages sent to a queue
 * reach a listener through server sessions taken from a test pool, and none reach it after the
 * consumer closes. A durable connection consumer finds messages published while it was closed.
 * Both connections are opened once for the class; the remote one carries the client id that
 * durable subscriptions need, and every send goes through it.
 */
package jeus.jms.client;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.Connection;
import javax.jms.ConnectionConsumer;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Queue;
import javax.jms.ServerSession;
import javax.jms.ServerSessionPool;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.naming.InitialContext;

import jeus.jms.test.EngineFixture;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class ConnectionConsumerTest {
	static Connection connection, inVm;
	static Queue queue;
	static Topic topic;

	/** What an application server hands in: sessions with a listener, run on a thread of their own. */
	static class Pool implements ServerSessionPool {
		/**
		 * Texts in arrival order. A text the listener cannot read is recorded as the exception's
		 * string, so a failing assertion shows it.
		 */
		final BlockingQueue<String> received = new LinkedBlockingQueue<>();
		/**
		 * One session serves every server session the pool hands out, so deliveries are handled
		 * one at a time by its listener.
		 */
		final Session session;

		Pool(Connection c) throws JMSException {
			session = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
			session.setMessageListener(m -> {
				try {
					received.add(((TextMessage) m).getText());
				} catch (JMSException e) {
					received.add(e.toString());
				}
			});
		}

		public ServerSession getServerSession() {
			return new ServerSession() {
				public Session getSession() {
					return session;
				}

				public void start() {
					// A JMS Session is Runnable; running it on a new thread delivers whatever the
					// connection consumer loaded into it to the listener.
					new Thread(session).start();
				}
			};
		}

		String next() throws InterruptedException {
			// Returns null if nothing arrives within five seconds.
			return received.poll(5, TimeUnit.SECONDS);
		}
	}

	@BeforeAll
	static void start() throws Exception {
		EngineFixture.start();
		InitialContext ctx = new InitialContext();
		connection = EngineFixture.remoteFactory("jms/ConnectionFactory").createConnection();
		inVm = ((ConnectionFactory) ctx.lookup("jms/ConnectionFactory")).createConnection();
		inVm.start();
		// Set before the connection is otherwise used, since JMS refuses a client id set later.
		connection.setClientID("cc");
		queue = (Queue) ctx.lookup("jms/ExamplesQueue");
		topic = (Topic) ctx.lookup("jms/ExamplesTopic");
		connection.start();
	}

	@AfterAll
	static void stop() throws Exception {
		connection.close();
		inVm.close();
	}

	static void send(javax.jms.Destination d, String text) throws JMSException {
		Session s = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		s.createProducer(d).send(s.createTextMessage(text));
		s.close();
	}

	@ParameterizedTest(name = "remote {0}")
	@ValueSource(booleans = { false, true })
	void connectionConsumerRunsServerSessions(boolean remote) throws Exception {
		Connection c = remote ? connection : inVm;
		Pool pool = new Pool(c);
		// No selector, and at most one message loaded per server session.
		ConnectionConsumer consumer = c.createConnectionConsumer(queue, null, pool, 1);
		send(queue, "first");
		send(queue, "second");
		assertEquals("first", pool.next());
		assertEquals("second", pool.next());
		consumer.close();
		send(queue, "after close");
		// The leftover is read through the remote connection in both runs.
		Session s = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		MessageConsumer plain = s.createConsumer(queue);
		Message m = plain.receive(5000);
		while (m.getJMSRedelivered()) { // one whose acknowledgement was on its way when the consumer closed
			m = plain.receive(5000);
		}
		assertEquals("after close", ((TextMessage) m).getText());
		// Polls without waiting, to check the pool got nothing beyond the two messages.
		assertNull(pool.received.poll(), "a closed connection consumer takes no message");
		s.close();
	}

	@Test
	void durableConnectionConsumerKeepsMessagesWhileAway() throws Exception {
		Pool pool = new Pool(connection);
		ConnectionConsumer consumer = connection.createDurableConnectionConsumer(topic, "ccsub", null, pool, 1);
		// Closing the consumer leaves the durable subscription in place, so the next publish is
		// kept for it.
		consumer.close();
		send(topic, "kept");
		pool = new Pool(connection);
		consumer = connection.createDurableConnectionConsumer(topic, "ccsub", null, pool, 1);
		assertEquals("kept", pool.next());
		consumer.close();
		// Removing the subscription keeps a later run from finding messages left from this one.
		pool.session.unsubscribe("ccsub");
	}
}
