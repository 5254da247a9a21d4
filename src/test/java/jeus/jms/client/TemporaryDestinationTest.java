/*
 * Checks temporary queues and topics over remote connections: a request/reply exchange with
 * replies sent to a temporary queue named in JMSReplyTo, delivery to a temporary topic from a
 * second connection, a non-blocking receive on an empty queue, and refusal of a temporary queue
 * once it is deleted or its owning connection closes. start() runs once and sets the shared
 * factory and examples queue. Each test opens and closes its own connections.
 */
package jeus.jms.client;

import static org.junit.jupiter.api.Assertions.*;

import java.time.Duration;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.TextMessage;
import javax.naming.InitialContext;

import jeus.jms.test.EngineFixture;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** C8: temporary queues and topics, request/reply, through remote connections. */
class TemporaryDestinationTest {
	static ConnectionFactory factory;
	static Queue queue;

	@BeforeAll
	static void start() throws Exception {
		EngineFixture.start();
		factory = EngineFixture.remoteFactory("jms/ConnectionFactory");
		queue = (Queue) new InitialContext().lookup("jms/ExamplesQueue");
	}

	/**
	 * Gives null for a null message, so a timed-out receive fails the assertion instead of
	 * throwing a NullPointerException; any other message must be a TextMessage or the cast fails.
	 */
	static String text(Message m) throws Exception {
		return m == null ? null : ((TextMessage) m).getText();
	}

	@Test
	void requestReplyThroughATemporaryQueue() throws Exception {
		try (Connection requester = factory.createConnection(); Connection replier = factory.createConnection()) {
			requester.start();
			replier.start();
			Session rs = replier.createSession(false, Session.AUTO_ACKNOWLEDGE);
			// The listener answers each request with its text prefixed by re: and copies the
			// request's message ID into the correlation ID. It sends to whatever reply-to the
			// request names. Checked exceptions are rethrown unchecked because onMessage declares
			// none.
			rs.createConsumer(queue).setMessageListener(request -> {
				try {
					TextMessage reply = rs.createTextMessage("re:" + text(request));
					reply.setJMSCorrelationID(request.getJMSMessageID());
					rs.createProducer(request.getJMSReplyTo()).send(reply);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
			Session s = requester.createSession(false, Session.AUTO_ACKNOWLEDGE);
			TemporaryQueue replies = s.createTemporaryQueue();
			TextMessage request = s.createTextMessage("ping");
			request.setJMSReplyTo(replies);
			s.createProducer(queue).send(request);
			Message reply = s.createConsumer(replies).receive(5000);
			assertEquals("re:ping", text(reply));
			assertEquals(request.getJMSMessageID(), reply.getJMSCorrelationID());
		}
	}

	@Test
	void aTemporaryTopicReachesItsSubscribersFromAnotherConnection() throws Exception {
		try (Connection owner = factory.createConnection(); Connection other = factory.createConnection()) {
			owner.start();
			Session s = owner.createSession(false, Session.AUTO_ACKNOWLEDGE);
			TemporaryTopic topic = s.createTemporaryTopic();
			MessageConsumer subscriber = s.createConsumer(topic);
			Session o = other.createSession(false, Session.AUTO_ACKNOWLEDGE);
			// The other connection is never started, which is fine here because it only produces
			// and start governs delivery only.
			o.createProducer(topic).send(o.createTextMessage("news"));
			assertEquals("news", text(subscriber.receive(5000)));
			// Consuming from a temporary destination is kept to the connection that created it.
			assertThrows(JMSException.class, () -> o.createConsumer(topic), "only its own connection consumes");
		}
	}

	@Test
	void receiveNoWaitOnAnEmptyTemporaryQueueReturnsAtOnce() throws Exception {
		try (Connection owner = factory.createConnection()) {
			owner.start();
			Session s = owner.createSession(false, Session.AUTO_ACKNOWLEDGE);
			MessageConsumer consumer = s.createConsumer(s.createTemporaryQueue());
			assertNull(assertTimeout(Duration.ofMillis(500), consumer::receiveNoWait));
		}
	}

	@Test
	void aTemporaryDestinationIsRefusedOnceDeletedOrItsConnectionCloses() throws Exception {
		try (Connection other = factory.createConnection()) {
			Session o = other.createSession(false, Session.AUTO_ACKNOWLEDGE);
			// owner is kept out of the try-with-resources because the test closes it partway
			// through, to check what becomes of its temporary queue.
			Connection owner = factory.createConnection();
			Session s = owner.createSession(false, Session.AUTO_ACKNOWLEDGE);
			TemporaryQueue deleted = s.createTemporaryQueue();
			MessageConsumer consumer = s.createConsumer(deleted);
			assertThrows(JMSException.class, deleted::delete, "refused while a consumer uses it");
			consumer.close();
			deleted.delete();
			assertThrows(JMSException.class, () -> o.createProducer(deleted).send(o.createTextMessage("x")));
			TemporaryQueue closed = s.createTemporaryQueue();
			owner.close();
			// assertTimeout lets the send run to its end and then fails if it took over 5 seconds,
			// so a refusal that only comes after a long wait still fails the test.
			assertTimeout(Duration.ofSeconds(5), () -> assertThrows(JMSException.class,
					() -> o.createProducer(closed).send(o.createTextMessage("x"))), "refused, not left to time out");
		}
	}
}
