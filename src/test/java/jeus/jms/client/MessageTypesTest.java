/*
 * Sends each kind of JMS message the client API builds to a queue over one remote connection, and
 * checks that body, headers and properties come back unchanged. One connection and one
 * auto-acknowledge session are opened before all tests, shared by them, and closed after all.
 * roundTrip sends a message and returns the delivered copy after confirming by message ID that it
 * is the message just sent. The file-message test also checks that the received file sits at a
 * different path with the same content.
 */
package jeus.jms.client;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.DeliveryMode;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;
import javax.naming.InitialContext;

import jeus.jms.FileMessage;
import jeus.jms.JeusQueueSession;
import jeus.jms.test.EngineFixture;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** C6: every message type the client API makes, with headers and properties, over a remote connection. */
class MessageTypesTest {
	/**
	 * Shared by every test; created once in start and closed in stop.
	 */
	static Connection connection;
	static Session session;
	static Queue queue;

	@BeforeAll
	static void start() throws Exception {
		EngineFixture.start();
		queue = (Queue) new InitialContext().lookup("jms/ExamplesQueue");
		connection = EngineFixture.remoteFactory("jms/ConnectionFactory").createConnection();
		session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		// Started last, so consumers created later can receive; on a stopped connection, receive
		// would only return null after its timeout.
		connection.start();
	}

	@AfterAll
	static void stop() throws Exception {
		connection.close();
	}

	/**
	 * Returns the delivered copy so callers can read its body. The consumer exists before the send
	 * and is closed on return by try-with-resources; the producer is not closed.
	 */
	static Message roundTrip(Message m) throws Exception {
		MessageProducer producer = session.createProducer(queue);
		try (MessageConsumer consumer = session.createConsumer(queue)) {
			producer.send(m);
			// Waits up to 5000 ms; a null result fails the assertion that follows.
			Message got = consumer.receive(5000);
			assertNotNull(got);
			// Send assigns the ID, so equal IDs show the received message is the one just sent
			// rather than one left on the queue.
			assertEquals(m.getJMSMessageID(), got.getJMSMessageID());
			return got;
		}
	}

	@Test
	void bodiesHeadersAndPropertiesCrossTheWire() throws Exception {
		TextMessage text = session.createTextMessage("text");
		text.setJMSCorrelationID("corr");
		text.setJMSType("kind");
		text.setJMSReplyTo(queue);
		text.setBooleanProperty("b", true);
		text.setByteProperty("y", (byte) 7);
		// 300 exceeds the byte range and 70000 exceeds the short range, so each value only
		// survives if its property keeps its own width.
		text.setShortProperty("s", (short) 300);
		text.setIntProperty("i", 70000);
		// 1L << 40 is 1099511627776, past the int range, so the long property is checked at full
		// width.
		text.setLongProperty("l", 1L << 40);
		text.setFloatProperty("f", 1.5f);
		text.setDoubleProperty("d", 2.25);
		text.setStringProperty("t", "str");
		MessageProducer producer = session.createProducer(queue);
		// Priority and delivery mode are set on the producer because send writes those headers
		// onto the message; the asserts below read them from the received copy.
		producer.setPriority(7);
		producer.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
		Message got;
		try (MessageConsumer consumer = session.createConsumer(queue)) {
			producer.send(text);
			got = consumer.receive(5000);
		}
		assertEquals("text", ((TextMessage) got).getText());
		assertEquals("corr", got.getJMSCorrelationID());
		assertEquals("kind", got.getJMSType());
		assertEquals(queue, got.getJMSReplyTo());
		// The destination header is filled in by send, not by the test.
		assertEquals(queue, got.getJMSDestination());
		assertEquals(7, got.getJMSPriority());
		assertEquals(DeliveryMode.NON_PERSISTENT, got.getJMSDeliveryMode());
		assertTrue(got.getBooleanProperty("b"));
		assertEquals(7, got.getByteProperty("y"));
		assertEquals(300, got.getShortProperty("s"));
		assertEquals(70000, got.getIntProperty("i"));
		assertEquals(1L << 40, got.getLongProperty("l"));
		assertEquals(1.5f, got.getFloatProperty("f"));
		assertEquals(2.25, got.getDoubleProperty("d"));
		assertEquals("str", got.getStringProperty("t"));

		BytesMessage bytes = session.createBytesMessage();
		bytes.writeInt(42);
		bytes.writeBytes(new byte[] { 1, 2, 3 });
		BytesMessage gotBytes = (BytesMessage) roundTrip(bytes);
		// Body length 7 is the 4 bytes of the int plus the 3 bytes written after it.
		assertEquals(7, gotBytes.getBodyLength());
		assertEquals(42, gotBytes.readInt());
		byte[] rest = new byte[3];
		// readBytes returns the count read, 3 here, which fills rest exactly.
		assertEquals(3, gotBytes.readBytes(rest));
		assertArrayEquals(new byte[] { 1, 2, 3 }, rest);

		MapMessage map = session.createMapMessage();
		map.setString("name", "value");
		map.setLong("n", 5L);
		map.setBytes("raw", new byte[] { 9 });
		MapMessage gotMap = (MapMessage) roundTrip(map);
		assertEquals("value", gotMap.getString("name"));
		assertEquals(5L, gotMap.getLong("n"));
		assertArrayEquals(new byte[] { 9 }, gotMap.getBytes("raw"));

		StreamMessage stream = session.createStreamMessage();
		stream.writeString("first");
		stream.writeDouble(3.5);
		stream.writeBoolean(true);
		StreamMessage gotStream = (StreamMessage) roundTrip(stream);
		assertEquals("first", gotStream.readString());
		assertEquals(3.5, gotStream.readDouble());
		assertTrue(gotStream.readBoolean());

		// The cast selects the Serializable overload; the list holds a String and an Integer, and
		// equality after the round trip compares the elements.
		ObjectMessage object = session.createObjectMessage((java.io.Serializable) List.of("x", 1));
		assertEquals(List.of("x", 1), ((ObjectMessage) roundTrip(object)).getObject());
	}

	@Test
	void fileMessageCarriesTheFile() throws Exception {
		Path file = Files.createTempFile("jms-file", ".txt");
		Files.writeString(file, "content of the file");
		// Casts the shared session to the engine's session type to reach createFileMessage, which
		// takes the file as a URL.
		FileMessage sent = ((JeusQueueSession) session).createFileMessage(file.toUri().toURL());
		FileMessage got = (FileMessage) roundTrip(sent);
		Path received = Paths.get(got.getURL().toURI());
		// A different path shows the receiving side wrote the content to its own file rather than
		// passing the sender's path along.
		assertNotEquals(file, received);
		assertEquals("content of the file", Files.readString(received));
	}
}
