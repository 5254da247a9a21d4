/*
 * Runs a topic in multicast mode on the loopback and checks three things: delivery to several
 * subscribers, that delivery stops after a subscriber is closed, and that selectors filter what
 * receive returns. Before the engine starts, start picks a free UDP port and rewrites the
 * configuration so that every topic gets a loopback multicast address and that port. listen checks
 * that a subscriber is the multicast type and collects the texts its listener gets into a queue
 * that the test polls. bindPort probes whether that port is still held.
 */
package jeus.jms.client;

import static org.junit.jupiter.api.Assertions.*;

import java.net.BindException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.InvalidSelectorException;
import javax.jms.Message;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;
import javax.naming.InitialContext;

import jeus.jms.client.facility.consumer.JeusMulticastSubscriber;
import jeus.jms.client.facility.factory.JeusConnectionFactory;
import jeus.jms.test.EngineFixture;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** C16: a topic configured for multicast, its datagrams carried on the loopback. */
class MulticastTest {
	static JeusConnectionFactory factory;
	static Topic topic;
	static int port;

	@BeforeAll
	static void start() throws Exception {
		// Binding port 0 lets the system choose a free port; the socket is closed at once so that
		// the port is free for the engine.
		try (DatagramSocket free = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			port = free.getLocalPort();
		}
		// Inserts the address and port right after each topic type element; this runs before the
		// engine is started.
		EngineFixture.configure(xml -> xml.replace("<type>topic</type>", "<type>topic</type><multicast-address>"
				+ InetAddress.getLoopbackAddress().getHostAddress() + "</multicast-address><multicast-port>" + port + "</multicast-port>"));
		EngineFixture.start();
		factory = EngineFixture.remoteFactory("jms/ConnectionFactory");
		topic = (Topic) new InitialContext().lookup("jms/ExamplesTopic");
	}

	static BlockingQueue<String> listen(TopicSubscriber subscriber) throws Exception {
		// Fails early if the factory handed back something other than a multicast subscriber,
		// since the remaining checks would then not exercise multicast.
		assertInstanceOf(JeusMulticastSubscriber.class, subscriber);
		BlockingQueue<String> received = new LinkedBlockingQueue<>();
		subscriber.setMessageListener(m -> received.add(text(m)));
		return received;
	}

	/**
	 * Returns the exception text when the body can't be read, so the listener never throws and the
	 * problem shows up in the assertion instead.
	 */
	static String text(Message m) {
		try {
			return m.getBody(String.class);
		} catch (Exception e) {
			return e.toString();
		}
	}

	@Test
	void eachMulticastSubscriberReceivesAPublishedMessage() throws Exception {
		try (TopicConnection connection = factory.createTopicConnection()) {
			TopicSession session = connection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
			BlockingQueue<String> first = listen(session.createSubscriber(topic));
			// The second subscriber is on its own session, so two sessions of the connection must
			// each get the one published message.
			BlockingQueue<String> second = listen(connection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE).createSubscriber(topic));
			connection.start();
			session.createPublisher(topic).publish(session.createTextMessage("to all"));
			// poll returns null after 5 seconds with nothing, which fails the assertion.
			assertEquals("to all", first.poll(5, TimeUnit.SECONDS));
			assertEquals("to all", second.poll(5, TimeUnit.SECONDS));
		}
	}

	@Test
	void aClosedSubscriberStopsAndTheSharedEntryShutsDownAfterItsDelay() throws Exception {
		try (TopicConnection connection = factory.createTopicConnection()) {
			TopicSession session = connection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
			TopicSubscriber closed = session.createSubscriber(topic);
			BlockingQueue<String> left = listen(closed);
			TopicSubscriber open = session.createSubscriber(topic);
			BlockingQueue<String> staying = listen(open);
			connection.start();
			closed.close();
			session.createPublisher(topic).publish(session.createTextMessage("after close"));
			assertEquals("after close", staying.poll(5, TimeUnit.SECONDS));
			// Nothing arriving within 200 ms shows that the closed subscriber's listener no longer
			// runs.
			assertNull(left.poll(200, TimeUnit.MILLISECONDS));

			open.close();
			// Right after the last subscriber closes, the port is still bound, so binding it
			// fails; after a 3-second wait the shared entry has shut down and the bind in bindPort
			// succeeds.
			assertThrows(BindException.class, MulticastTest::bindPort);
			Thread.sleep(3000);
			bindPort();
		}
	}

	@Test
	void aReceiveWaitsForTheMessagesThatItsSelectorMatches() throws Exception {
		try (TopicConnection connection = factory.createTopicConnection()) {
			TopicSession session = connection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
			// The doubled operator makes the selector unparsable, so creating the subscriber
			// throws at once.
			assertThrows(InvalidSelectorException.class, () -> session.createSubscriber(topic, "n > > 2", false));
			TopicSubscriber subscriber = session.createSubscriber(topic, "n > 20", false);
			connection.start();
			TopicSession publishing = connection.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
			// Publishes from another thread after 700 ms, so the receive on the main thread is
			// already waiting when the messages arrive.
			new Thread(() -> {
				try {
					Thread.sleep(700);
					// n=5 fails the selector n > 20 and is skipped; n=30 matches, so the first
					// receive yields n=30 and the next one gets nothing within 300 ms.
					for (int n : new int[] { 5, 30 }) {
						Message m = publishing.createTextMessage("n=" + n);
						m.setIntProperty("n", n);
						publishing.createPublisher(topic).publish(m);
					}
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}).start();
			assertEquals("n=30", text(subscriber.receive(5000)));
			assertNull(subscriber.receive(300));
		}
	}

	static void bindPort() throws Exception {
		// Binds and closes at once; a BindException here means the port is still held.
		new DatagramSocket(port, InetAddress.getLoopbackAddress()).close();
	}
}
