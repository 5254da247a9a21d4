/*
 * Runs an AMQP 1.0 client (qpid-jms) and a native JMS client against one engine that is started
 * once for the class, and checks that messages cross between the two in both directions. Setup
 * picks a free loopback port, hands it to the engine through system properties, and then opens one
 * AMQP connection and one native connection that all the tests share. The static send and receive
 * helpers each open a short-lived session on the connection they are given. The tests also cover
 * link credit, a TCP connection dropped through a local proxy, topic listeners, how time-to-live
 * maps to expiration, refused addresses and a malformed frame.
 */
package jeus.jms.extension.amqp;

import static javax.jms.Session.AUTO_ACKNOWLEDGE;
import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.naming.InitialContext;

import jeus.jms.test.EngineFixture;
import org.apache.qpid.jms.JmsConnectionFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** K3: an AMQP 1.0 client (qpid-jms) through the listener that the engine starts. */
class AmqpListenerTest {
	/**
	 * The listener's port, chosen by the operating system in start and read by every test that
	 * opens its own AMQP connection.
	 */
	static int port;
	/**
	 * Both connections are opened and started in start, shared by all the tests, and closed in
	 * stop.
	 */
	static Connection amqp, jeus;

	@BeforeAll
	static void start() throws Exception {
		// Port 0 lets the system pick a free port; try-with-resources closes the socket at once,
		// so the engine can bind that port itself.
		try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = free.getLocalPort();
		}
		// These properties are set before EngineFixture.start, so the engine sees them when it
		// builds its listener.
		System.setProperty("jeus.jms.amqp.enable", "true");
		System.setProperty("jeus.jms.amqp.port", String.valueOf(port));
		EngineFixture.start();
		amqp = new JmsConnectionFactory("amqp://127.0.0.1:" + port).createConnection();
		jeus = EngineFixture.remoteFactory("jms/ConnectionFactory").createConnection();
		// A JMS connection delivers nothing to its consumers until it is started, so both
		// connections are started before any test receives.
		amqp.start();
		jeus.start();
	}

	@AfterAll
	static void stop() throws Exception {
		amqp.close();
		jeus.close();
	}

	/**
	 * Waits up to wait milliseconds on a fresh consumer and returns the text, or null when nothing
	 * arrives in time; a message that is not a TextMessage fails the cast.
	 */
	static String receive(Connection c, Destination d, long wait) throws Exception {
		try (Session s = c.createSession(false, AUTO_ACKNOWLEDGE)) {
			Message m = s.createConsumer(d).receive(wait);
			return m == null ? null : ((TextMessage) m).getText();
		}
	}

	/**
	 * Sends with the producer's defaults for delivery mode, priority and time-to-live; closing the
	 * session also closes the producer.
	 */
	static void send(Connection c, Destination d, String text) throws Exception {
		try (Session s = c.createSession(false, AUTO_ACKNOWLEDGE)) {
			s.createProducer(d).send(s.createTextMessage(text));
		}
	}

	@Test
	void queueCarriesMessagesBetweenAmqpAndJmsClients() throws Exception {
		// On the AMQP side the queue is addressed by its plain name, while the native side looks
		// it up in JNDI.
		Queue amqpQueue = amqp.createSession(false, AUTO_ACKNOWLEDGE).createQueue("ExamplesQueue");
		Queue jeusQueue = (Queue) new InitialContext().lookup("jms/ExamplesQueue");
		send(amqp, amqpQueue, "amqp to amqp");
		assertEquals("amqp to amqp", receive(amqp, amqpQueue, 5000));
		send(amqp, amqpQueue, "amqp to jms");
		assertEquals("amqp to jms", receive(jeus, jeusQueue, 5000));
		send(jeus, jeusQueue, "jms to amqp");
		assertEquals("jms to amqp", receive(amqp, amqpQueue, 5000));
		// The 200 ms wait checks that none of the three sends left an extra copy behind on the
		// queue.
		assertNull(receive(amqp, amqpQueue, 200), "an empty queue answers the client's drain");
	}

	@Test
	void bytesAndStreamMessagesOfAJmsClientReachAnAmqpConsumer() throws Exception {
		Queue jeusQueue = (Queue) new InitialContext().lookup("jms/ExamplesQueue");
		try (Session s = jeus.createSession(false, AUTO_ACKNOWLEDGE)) {
			BytesMessage bytes = s.createBytesMessage();
			bytes.writeBytes(new byte[] { 1, 2, 3 });
			StreamMessage stream = s.createStreamMessage();
			stream.writeString("one");
			stream.writeInt(2);
			// Both messages are sent from one session to one queue, so the AMQP consumer below
			// takes them in this order: bytes first, then the stream.
			s.createProducer(jeusQueue).send(bytes);
			s.createProducer(jeusQueue).send(stream);
		}
		try (Session s = amqp.createSession(false, AUTO_ACKNOWLEDGE)) {
			MessageConsumer consumer = s.createConsumer(s.createQueue("ExamplesQueue"));
			assertArrayEquals(new byte[] { 1, 2, 3 }, consumer.receive(5000).getBody(byte[].class));
			assertEquals(List.of("one", 2), consumer.receive(5000).getBody(Object.class), "a stream goes out as an AMQP list");
		}
	}

	@Test
	void anOpenConsumerTakesNoMoreThanItsCredit() throws Exception {
		Queue jeusQueue = (Queue) new InitialContext().lookup("jms/ExamplesQueue");
		// prefetchPolicy.all=2 makes the client grant the listener a link credit of 2 messages.
		try (Connection limited = new JmsConnectionFactory("amqp://127.0.0.1:" + port + "?jms.prefetchPolicy.all=2").createConnection()) {
			limited.start();
			Session s = limited.createSession(false, AUTO_ACKNOWLEDGE);
			MessageConsumer consumer = s.createConsumer(s.createQueue("ExamplesQueue"));
			// Texts 1 to 3 are received as soon as they are sent. The two "held" messages are sent
			// without being received, so they fill the consumer's credit of 2.
			for (String text : new String[] { "1", "2", "3", "held", "held" }) {
				send(jeus, jeusQueue, text);
				if (!text.equals("held")) // each one taken tops the credit up to 2 again
					assertEquals(text, ((TextMessage) consumer.receive(3000)).getText());
			}
			// The consumer has no credit left, so "free" must stay on the queue, where the native
			// client receives it.
			send(jeus, jeusQueue, "free");
			assertEquals("free", receive(jeus, jeusQueue, 3000), "the credit of 2 holds only the two before");
			// The two "held" messages are still buffered in the AMQP consumer, so they come out
			// without any further send.
			assertNotNull(consumer.receive(3000));
			assertNotNull(consumer.receive(3000));
		}
	}

	@Test
	void aConnectionLostWithoutACloseTakesNoMoreMessages() throws Exception {
		Queue jeusQueue = (Queue) new InitialContext().lookup("jms/ExamplesQueue");
		try (ServerSocket proxy = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// The list is copy-on-write because the proxy thread fills it while the test thread
			// iterates over it.
			List<Socket> sockets = new CopyOnWriteArrayList<>();
			// The proxy accepts a single client and opens a single socket to the listener. Two
			// pipes copy bytes in each direction: one on a new thread and one on this thread.
			new Thread(() -> { // a proxy to the listener whose sockets the test breaks
				try {
					Socket client = proxy.accept(), server = new Socket(InetAddress.getLoopbackAddress(), port);
					sockets.addAll(List.of(client, server));
					new Thread(() -> pipe(client, server)).start();
					pipe(server, client);
				} catch (IOException ignored) {
				}
			}).start();
			Connection lost = new JmsConnectionFactory("amqp://127.0.0.1:" + proxy.getLocalPort()).createConnection();
			// An empty exception listener takes the connection failure that the client reports
			// once the sockets break.
			lost.setExceptionListener(e -> { });
			lost.start();
			Session s = lost.createSession(false, AUTO_ACKNOWLEDGE);
			MessageConsumer consumer = s.createConsumer(s.createQueue("ExamplesQueue"));
			send(jeus, jeusQueue, "taken");
			assertEquals("taken", ((TextMessage) consumer.receive(3000)).getText());
			// Closing both sockets cuts the TCP connection without an AMQP close, so the listener
			// sees the connection vanish.
			for (Socket socket : sockets)
				socket.close();
			// Gives the listener 500 ms to notice the lost connection before the next message
			// arrives.
			Thread.sleep(500);
			send(jeus, jeusQueue, "after the loss");
			List<String> left = new ArrayList<>(); // with "taken" when its acknowledgement was lost too
			// Drains the queue, waiting up to 1 s for each message, until a receive returns null.
			for (String text; (text = receive(jeus, jeusQueue, 1000)) != null;)
				left.add(text);
			// The lost consumer must not have taken "after the loss"; on failure the assertion
			// message shows what was actually left.
			assertTrue(left.contains("after the loss"), left.toString());
		}
	}

	/**
	 * Copies bytes until end of stream. An IOException, such as the one raised when the test
	 * closes a socket, ends the pipe quietly.
	 */
	static void pipe(Socket from, Socket to) {
		try {
			from.getInputStream().transferTo(to.getOutputStream());
		} catch (IOException ignored) {
		}
	}

	@Test
	void topicSubscriberGetsAPublishedMessage() throws Exception {
		// The listener is set before the publish, because a non-durable topic subscriber gets only
		// messages published after it subscribed.
		try (Session s = amqp.createSession(false, AUTO_ACKNOWLEDGE)) {
			Topic topic = s.createTopic("ExamplesTopic");
			// With a capacity of 1, a second delivery would make add throw inside the listener.
			BlockingQueue<Message> got = new ArrayBlockingQueue<>(1);
			// a listener: the message, dispatched on another thread, must wake the driver
			s.createConsumer(topic).setMessageListener(got::add);
			send(amqp, topic, "published");
			// poll returns null after 3 s. The null check on the next line turns a missing message
			// into an assertion failure rather than a NullPointerException.
			Message m = got.poll(3, TimeUnit.SECONDS);
			assertEquals("published", m == null ? null : ((TextMessage) m).getText());
		}
	}

	@Test
	void timeToLiveBecomesTheExpiration() throws Exception {
		Queue jeusQueue = (Queue) new InitialContext().lookup("jms/ExamplesQueue");
		// The message is sent after before, so its expiration must fall between before plus 60000
		// and the time of the check plus 60000; for example, before = 1000 allows at least 61000.
		long before = System.currentTimeMillis();
		try (Session s = amqp.createSession(false, AUTO_ACKNOWLEDGE)) {
			s.createProducer(s.createQueue("ExamplesQueue")).send(s.createTextMessage("ttl"), DeliveryMode.NON_PERSISTENT, Message.DEFAULT_PRIORITY, 60000);
		}
		try (Session s = jeus.createSession(false, AUTO_ACKNOWLEDGE)) {
			long expiration = s.createConsumer(jeusQueue).receive(5000).getJMSExpiration();
			assertTrue(expiration >= before + 60000 && expiration <= System.currentTimeMillis() + 60000, "expiration " + expiration);
		}
	}

	@Test
	void unknownAddressIsRefused() throws Exception {
		try (Session s = amqp.createSession(false, AUTO_ACKNOWLEDGE)) {
			// NoSuchQueue names no configured destination, so the listener refuses the link, and
			// the client throws on createConsumer.
			assertThrows(JMSException.class, () -> s.createConsumer(s.createQueue("NoSuchQueue")));
		}
	}

	@Test
	void malformedFrameClosesOnlyItsConnection() throws Exception {
		try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
			// The 5 s read timeout makes the read loop throw instead of hanging if the listener
			// never closes this socket.
			socket.setSoTimeout(5000);
			// the SASL protocol header, then a frame whose size is below the minimum of 8
			socket.getOutputStream().write(new byte[] { 'A', 'M', 'Q', 'P', 3, 1, 0, 0, 0, 0, 0, 4, 2, 1, 0, 0 });
			InputStream in = socket.getInputStream();
			// Reads until end of stream, which means until the listener closes the connection.
			while (in.read() >= 0)
				;
		}
		// A fresh client connection still opens, so only the malformed connection was closed.
		new JmsConnectionFactory("amqp://127.0.0.1:" + port).createConnection().close();
	}
}
