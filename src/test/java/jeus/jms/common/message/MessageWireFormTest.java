/*
 * Round-trips each client message kind through its wire form with no network. carry asks a
 * message's writable form for packets. It copies each packet's Buffers into one byte array and
 * feeds it to a fabricator until one returns a message. acrossBroker makes two such trips, client
 * message to ServerMessage and then back to a new client message, and checks fillHeader's header
 * and properties on both sides. The tests then cover each body type, compression of an
 * incompressible body, a group of messages, and file messages sent with content, as URL only, and
 * with a null transform.
 */
package jeus.jms.common.message;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import javax.jms.DeliveryMode;
import javax.jms.MessageEOFException;
import javax.jms.MessageNotWriteableException;

import jeus.io.buffer.Buffer;
import jeus.jms.common.MessageAssembler;
import jeus.jms.common.comm.MessageFabricator;
import jeus.jms.common.destination.JeusQueue;
import jeus.jms.common.destination.JeusTopic;
import jeus.jms.server.comm.ServerMessageFabricator;
import jeus.jms.server.message.ServerMessage;
import org.junit.jupiter.api.Test;

/**
 * Each message kind written as a sender writes it, read by the broker, written again by the broker
 * and read by a client, through the fabricators that the entries use on the Buffers the transport
 * carries. A file message travels in parts (as the broker's writer sends it to a consumer).
 */
class MessageWireFormTest {
	private static final JeusQueue QUEUE = new JeusQueue("server1", "ExamplesQueue");
	private static final JeusTopic REPLY = new JeusTopic("server1", "ExamplesTopic");

	/** The packets of one message, as the transport carries them, read until the receiver has it. */
	private static MessageContainer carry(MessageContainer message, MessageFabricator receiver) throws IOException {
		IntermediateSendMessage writable = message.getWritableMessage();
		MessageContainer received = null;
		// The loop ends when the receiver returns a message or the writable has no more packets,
		// so a small message takes one turn and a file message several.
		Buffer[] packet = writable.getWritablePacket(false, false);
		while (packet != null && received == null) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			for (Buffer part : packet) {
				byte[] b = new byte[part.remaining()];
				part.duplicate().get(b);
				bytes.write(b);
			}
			// A null result means the receiver needs more packets before the message is whole.
			received = receiver.fabricate(Buffer.wrap(bytes.toByteArray()));
			packet = writable.hasOneMore() ? writable.getWritablePacket(false, false) : null;
		}
		return received;
	}

	/** Sender to broker to consumer. */
	@SuppressWarnings("unchecked")
	private static <T extends ClientMessage> T acrossBroker(T message) throws Exception {
		fillHeader(message);
		// The broker-side check reads the destination's local name and one property before the
		// second trip starts from the ServerMessage.
		ServerMessage atBroker = (ServerMessage) carry(message, new ServerMessageFabricator(null));
		assertEquals("ExamplesQueue", atBroker.getDestination().getLocalName());
		assertEquals("blue", atBroker.getStringProperty("color"));
		T received = (T) carry(atBroker, new ClientMessageFabricator(new MessageAssembler()));
		assertNotSame(message, received);
		assertSame(message.getClass(), received.getClass());
		checkHeader(received);
		// prepareMessage runs before the caller reads the body. The group test does the same for
		// an inner message.
		received.prepareMessage();
		return received;
	}

	private static void fillHeader(ClientMessage m) throws Exception {
		// checkHeader builds an equal MessageID and compares the JMS message ID strings derived
		// from the two.
		m.setMessageID(new MessageID((short) 1, 2L, 3, 4));
		m.setJMSDestination(QUEUE);
		m.setJMSReplyTo(REPLY);
		m.setJMSDeliveryMode(DeliveryMode.PERSISTENT);
		m.setJMSPriority(8);
		m.setJMSTimestamp(1000L);
		// Set as 5000, but checkHeader expects 6000 after the trip, with the 1000 timestamp added.
		m.setJMSExpiration(5000L);
		m.setJMSCorrelationID("corr-1");
		m.setJMSType("kind");
		m.setStringProperty("color", "blue");
		m.setIntProperty("count", 42);
		m.setDoubleProperty("ratio", 0.5);
		m.setBooleanProperty("flag", true);
		m.setObjectProperty("big", Long.MAX_VALUE);
	}

	private static void checkHeader(ClientMessage m) throws Exception {
		assertEquals(new MessageID((short) 1, 2L, 3, 4).getJMSMessageID(), m.getJMSMessageID());
		assertEquals(QUEUE, m.getJMSDestination());
		assertEquals(REPLY, m.getJMSReplyTo());
		assertEquals(DeliveryMode.PERSISTENT, m.getJMSDeliveryMode());
		assertEquals(8, m.getJMSPriority());
		assertEquals(1000L, m.getJMSTimestamp());
		assertEquals(1000L + 5000L, m.getJMSExpiration(), "the time-to-live counts from the timestamp");
		assertEquals("corr-1", m.getJMSCorrelationID());
		assertEquals("kind", m.getJMSType());
		assertEquals("blue", m.getStringProperty("color"));
		assertEquals(42, m.getIntProperty("count"));
		assertEquals(0.5, m.getDoubleProperty("ratio"));
		assertTrue(m.getBooleanProperty("flag"));
		assertEquals(Long.MAX_VALUE, m.getObjectProperty("big"));
		assertEquals("42", m.getStringProperty("count"), "properties convert as JMS says");
	}

	@Test
	void textMessageCrossesTheWire() throws Exception {
		// The text holds non-ASCII characters written as Unicode escapes, so the encoding must
		// carry them unchanged.
		TextMessageImpl received = acrossBroker(new TextMessageImpl("h\u00e9llo \u4e16\u754c"));
		assertEquals("h\u00e9llo \u4e16\u754c", received.getText());
		assertThrows(MessageNotWriteableException.class, () -> received.setText("x"), "a received body is read-only");
		assertThrows(MessageNotWriteableException.class, () -> received.setStringProperty("color", "x"));
	}

	@Test
	void bytesAndStreamMessagesKeepOrderAndTypes() throws Exception {
		BytesMessageImpl bytes = new BytesMessageImpl();
		bytes.writeInt(7);
		bytes.writeUTF("u");
		bytes.writeBytes(new byte[] { 1, 2, 3 });
		BytesMessageImpl b = acrossBroker(bytes);
		// 10 bytes: 4 for the int, 3 for writeUTF of a one-letter string (a 2-byte length plus 1
		// byte), and 3 raw bytes.
		assertEquals(4 + 3 + 3, b.getBodyLength());
		assertEquals(7, b.readInt());
		assertEquals("u", b.readUTF());
		byte[] rest = new byte[5];
		// Asking for 5 bytes returns 3, the number left in the body.
		assertEquals(3, b.readBytes(rest));
		// The sender's message stays writable after being sent, so this byte is added and the next
		// trip carries 11 bytes.
		bytes.writeByte((byte) 4);
		assertEquals(4 + 3 + 3 + 1, acrossBroker(bytes).getBodyLength(), "bytes written after a send go out with the next send");
		byte[] noise = new byte[1 << 20];
		// A fixed seed gives the same 1 MiB of random bytes each run. assertTimeoutPreemptively
		// aborts the trip after 20 seconds.
		new Random(1).nextBytes(noise);
		BytesMessageImpl big = new BytesMessageImpl();
		big.writeBytes(noise);
		big.setCompress(true);
		BytesMessageImpl unshrunk = assertTimeoutPreemptively(Duration.ofSeconds(20), () -> acrossBroker(big), "a body that does not shrink is compressed all the same");
		byte[] back = new byte[noise.length];
		assertEquals(noise.length, unshrunk.readBytes(back));
		assertArrayEquals(noise, back);

		StreamMessageImpl stream = new StreamMessageImpl();
		stream.writeInt(5);
		stream.writeString("s");
		stream.writeBoolean(true);
		stream.writeBytes(new byte[] { 9 });
		stream.writeObject(null);
		StreamMessageImpl s = acrossBroker(stream);
		// The int 5 written to the stream reads back as the string 5.
		assertEquals("5", s.readString(), "a stream converts as JMS says");
		assertEquals("s", s.readString());
		assertTrue(s.readBoolean());
		byte[] one = new byte[1];
		assertEquals(1, s.readBytes(one));
		// The one-byte field has been read whole, so the next readBytes returns -1 to mark its
		// end.
		assertEquals(-1, s.readBytes(one));
		assertNull(s.readObject());
		// All five values have been read, so any further read throws MessageEOFException.
		assertThrows(MessageEOFException.class, s::readInt);
	}

	@Test
	void mapAndObjectMessagesKeepTheirContent() throws Exception {
		MapMessageImpl map = new MapMessageImpl();
		map.setInt("i", 1);
		map.setString("s", "v");
		map.setBytes("b", new byte[] { 4, 5 });
		map.setObject("d", 1.5d);
		MapMessageImpl m = acrossBroker(map);
		assertEquals(1, m.getInt("i"));
		assertEquals("v", m.getString("s"));
		assertArrayEquals(new byte[] { 4, 5 }, m.getBytes("b"));
		assertEquals(1.5d, m.getDouble("d"));
		assertTrue(m.itemExists("i") && !m.itemExists("none"));

		ObjectMessageImpl object = new ObjectMessageImpl((java.io.Serializable) Arrays.asList("a", 2));
		assertEquals(Arrays.asList("a", 2), object.getObject(), "the sender reads back the object it set");
		assertEquals(Arrays.asList("a", 2), acrossBroker(object).getObject());
	}

	@Test
	void messageGroupCarriesItsMessages() throws Exception {
		TextMessageImpl first = new TextMessageImpl("one");
		first.setMessageID(new MessageID((short) 1, 2L, 3, 4));
		MapMessageImpl second = new MapMessageImpl();
		second.setMessageID(new MessageID((short) 1, 2L, 3, 5));
		second.setLong("n", 9L);
		MessageGroupMessageImpl group = acrossBroker(new MessageGroupMessageImpl(Arrays.<ClientMessage>asList(first, second)));
		// The inner messages come back in the order the group was built with.
		List<ClientMessage> list = (List<ClientMessage>) group.getObject();
		assertEquals(2, list.size());
		assertEquals("one", ((TextMessageImpl) list.get(0)).getText());
		list.get(1).prepareMessage();
		assertEquals(9L, ((MapMessageImpl) list.get(1)).getLong("n"));
		assertEquals(second.getJMSMessageID(), list.get(1).getJMSMessageID());
	}

	@Test
	void fileMessageTravelsInPartsIntoAFileOfTheReceiver() throws Exception {
		Path dir = Files.createTempDirectory("filemsg");
		// Points the receiver's file storage at an in directory under the temp directory, so the
		// stored copy can be found and counted.
		System.setProperty("jeus.jms.client.fileMessageDir", dir.resolve("in").toString());
		byte[] content = new byte[200_000];
		// Byte i is i % 251, so byte 300 is 49 and the content differs from a zero-filled or
		// shifted file.
		for (int i = 0; i < content.length; i++)
			content[i] = (byte) (i % 251);
		Path source = Files.write(dir.resolve("source.bin"), content);
		FileMessageImpl file = new FileMessageImpl(source.toUri().toURL());
		fillHeader(file);
		// The file message goes straight to a client fabricator with no broker step, arriving over
		// several packets.
		FileMessageImpl received = (FileMessageImpl) carry(file, new ClientMessageFabricator(new MessageAssembler()));
		checkHeader(received);
		Path stored = Paths.get(received.getURL().toURI());
		assertTrue(stored.startsWith(dir.resolve("in")), stored.toString());
		assertArrayEquals(content, Files.readAllBytes(stored));

		FileMessageImpl urlOnly = new FileMessageImpl(source.toUri().toURL());
		fillHeader(urlOnly);
		urlOnly.setURLOnly(true);
		FileMessageImpl link = (FileMessageImpl) carry(urlOnly, new ClientMessageFabricator(new MessageAssembler()));
		assertEquals(source.toUri().toURL(), link.getURL());
		// The one file present is the copy stored by the first transfer.
		assertEquals(1, dir.resolve("in").toFile().list().length, "a URL-only message sends no content");

		FileMessageImpl declined = new FileMessageImpl(source.toUri().toURL());
		fillHeader(declined);
		// The transformer ignores its arguments and always returns null.
		declined.setMessageTransformer((buffer, offset, length, message) -> null);
		FileMessageImpl untransformed = (FileMessageImpl) carry(declined, new ClientMessageFabricator(new MessageAssembler()));
		assertArrayEquals(content, Files.readAllBytes(Paths.get(untransformed.getURL().toURI())), "a null transform sends the bytes as they are");
	}
}
