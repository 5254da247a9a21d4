/*
 * Checks the console's runtime commands over JMX against one engine, started once for the class.
 * Its configuration adds nine queues, one per test, an XA factory, and message-group settings on
 * ListQ. The tests put state in place through a shared JMS session: messages, grouped messages,
 * clients and a prepared XA transaction. They then run commands through Console.run and match the
 * tabular output. The ids, receive and prepare helpers turn console rows and JMS calls into values
 * the assertions can compare.
 */
package jeus.tool.console;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.XAConnectionFactory;
import javax.jms.XASession;
import javax.naming.InitialContext;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import jeus.jms.test.EngineFixture;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A1-A14 and the rules they rest on: the console's commands over JMX against a running engine. */
class RuntimeCommandsTest {
	/**
	 * Gives each prepared transaction its own one-byte global ID. The int is cast to a byte, so it
	 * repeats after 256 calls.
	 */
	static final AtomicInteger IDS = new AtomicInteger();
	static Connection connection;
	static Session session;

	@BeforeAll
	static void start() throws Exception {
		StringBuilder queues = new StringBuilder();
		// Each queue is exported as jms/ plus its name, which is the form the lookup method
		// expects.
		for (String q : new String[] { "ListQ", "ViewQ", "DeleteQ", "MoveQ", "MovedQ", "ExportQ", "ImportQ", "ControlQ", "TxQ" })
			queues.append("<destination><name>").append(q).append("</name><export-name>jms/").append(q).append("</export-name><type>queue</type></destination>");
		// The edits are applied in order, and the third one relies on the second:
		// "<name>ListQ</name>" exists only after the queue elements have been inserted. It gives
		// ListQ message-group settings with a 600000 ms expiration.
		EngineFixture.configure(xml -> xml.replace("</jms-engine>", "<connection-factory><name>XAFactory</name>"
				+ "<export-name>jms/XAConnectionFactory</export-name><type>xa</type></connection-factory></jms-engine>")
				.replace("</jms-resource>", queues + "</jms-resource>")
				.replace("<name>ListQ</name>", "<name>ListQ</name><message-group-pass>false</message-group-pass><message-group-expiration-time>600000</message-group-expiration-time>"));
		// Console.start configures only when jeus.config is unset, so calling it after configure
		// keeps the edits above.
		Console.start();
		connection = EngineFixture.remoteFactory("jms/ConnectionFactory").createConnection();
		connection.start();
		session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
	}

	static Destination lookup(String name) throws Exception {
		return (Destination) new InitialContext().lookup("jms/" + name);
	}

	static void send(String dest, String... texts) throws Exception {
		for (String text : texts) {
			TextMessage m = session.createTextMessage(text);
			m.setStringProperty("kind", "test");
			// The kind=test property set above is what the selector test and the view test look
			// for.
			session.createProducer(lookup(dest)).send(m);
		}
	}

	/**
	 * Closing the consumer in the try block keeps later receives on the queue free. A null return
	 * after 3000 ms stands for "no message".
	 */
	static String receive(String queue) throws Exception {
		try (MessageConsumer c = session.createConsumer(lookup(queue))) {
			TextMessage m = (TextMessage) c.receive(3000);
			return m == null ? null : m.getText();
		}
	}

	/** The message IDs the console lists for the queue. */
	static String[] ids(String queue) {
		// A row reads like "| ID:abc | ...", so splitting on spaces puts the ID at index 1.
		return Console.run("list-jms-messages", "-dest", queue).lines().filter(l -> l.startsWith("| ID:"))
				.map(l -> l.split(" ")[1]).toArray(String[]::new);
	}

	/** An XA transaction producing text to the queue, prepared and left pending. */
	static void prepare(String queue, String text) throws Exception {
		XASession xs = ((XAConnectionFactory) EngineFixture.remoteFactory("jms/XAConnectionFactory")).createXAConnection().createXASession();
		byte[] gtrid = { (byte) IDS.incrementAndGet() };
		// The format ID 4660 and branch qualifier {1} are fixed; only the global ID varies between
		// calls.
		Xid xid = new Xid() {
			public int getFormatId() { return 4660; }
			public byte[] getGlobalTransactionId() { return gtrid; }
			public byte[] getBranchQualifier() { return new byte[] { 1 }; }
		};
		// Start, send, end with success, then prepare: the transaction is in doubt and is never
		// committed here, so its message stays hidden until the console commits it.
		xs.getXAResource().start(xid, XAResource.TMNOFLAGS);
		xs.getSession().createProducer(lookup(queue)).send(xs.createTextMessage(text));
		xs.getXAResource().end(xid, XAResource.TMSUCCESS);
		xs.getXAResource().prepare(xid);
	}

	@Test
	void listJmsDestinations() throws Exception {
		send("ListQ", "a", "b");
		TextMessage held = session.createTextMessage("second of two");
		// This is message 2 of group "pair", flagged as the end, with no message 1 sent.
		held.setStringProperty("JMS_JEUS_MSG_GROUP_NAME", "pair");
		held.setIntProperty("JMS_JEUS_MSG_GROUP_NUMBERING", 2);
		held.setBooleanProperty("JMS_JEUS_MSG_GROUP_END", true);
		session.createProducer(lookup("ListQ")).send(held);
		// This is message 1 of group "open", with no end flag.
		TextMessage open = session.createTextMessage("first of a group without an end yet");
		open.setStringProperty("JMS_JEUS_MSG_GROUP_NAME", "open");
		open.setIntProperty("JMS_JEUS_MSG_GROUP_NUMBERING", 1);
		session.createProducer(lookup("ListQ")).send(open);
		// ExamplesTopic comes from the base configuration.
		assertTrue(Console.run("list-jms-destinations").contains("| ExamplesTopic | jms/ExamplesTopic | Topic | 0"));
		String detail = Console.run("dest", "-name", "ListQ");
		assertTrue(detail.contains("| Remaining Messages (current)   | 2"), detail);
		// The pair row holds 2 and 1 and then a date in Date.toString form, such as "Mon Jan 1".
		assertTrue(detail.matches("(?s).*\\| pair +\\| 2 +\\| 1 +\\| \\w{3} \\w{3} \\d.*"), detail);
		// Where pair shows 2, the open group, sent without an end, shows Unset.
		assertTrue(detail.matches("(?s).*\\| open +\\| Unset +\\| 1 +\\|.*"), detail);
	}

	@Test
	void listJmsConnectionFactories() {
		// The row reflects the XA factory added by the configuration edits in start.
		assertTrue(Console.run("list-jms-connection-factories").contains("| XAFactory         | jms/XAConnectionFactory | xa    |"));
		assertTrue(Console.run("jmscf", "-name", "XAFactory").contains("| Export Name"));
	}

	@Test
	void listJmsClientsAndBanJmsClient() throws Exception {
		String before = Console.run("list-jms-clients");
		Connection banned = EngineFixture.remoteFactory("jms/ConnectionFactory").createConnection();
		CountDownLatch lost = new CountDownLatch(1);
		// The latch falls when the engine drops the banned connection.
		banned.setExceptionListener(e -> lost.countDown());
		String entry = Console.run("jmsclient").lines().filter(l -> l.contains("| 127.0.0.1") && !before.contains(l))
				.findFirst().get().split(" ")[1];
		assertEquals("Executed Successfully\n", Console.run("ban-jms-client", "-name", entry));
		assertFalse(Console.run("list-jms-clients").contains(entry));
		assertTrue(lost.await(10, TimeUnit.SECONDS));
		// After the ban the entry is gone, so banning it again fails.
		assertEquals("The client entry name is not valid.\nFAILED", Console.run("ban-jms-client", "-name", entry));
	}

	@Test
	void listJmsDurableSubscriptions() throws Exception {
		send("ExamplesTopic", "kept");
		// The durable subscription durable1 of client1 comes from the base configuration.
		assertTrue(Console.run("list-jms-durable-subscriptions").contains("| durable1     | client1   | false  | null             | 1 "));
		// The subscription is named as the client ID, an underscore, and the subscription name.
		assertTrue(Console.run("list-jms-messages", "-durable", "client1_durable1").contains("| ID:"));
	}

	@Test
	void listJmsMessages() throws Exception {
		send("ViewQ", "listed");
		assertEquals(1, ids("ViewQ").length);
		// Every sent message carries kind=test, so this selector matches none.
		assertTrue(Console.run("list-jms-messages", "-dest", "ViewQ", "-s", "kind = 'other'").contains("There are no messages"));
	}

	@Test
	void viewJmsMessage() throws Exception {
		send("ViewQ", "viewed");
		// ViewQ may also hold the message from listJmsMessages, depending on test order, so any
		// first ID serves and only general fields are checked.
		String out = Console.run("view-jms-message", "-dest", "ViewQ", "-id", ids("ViewQ")[0]);
		assertTrue(out.contains("| Message Body     | "), out);
		assertTrue(out.contains("| kind | STRING | test  |"), out);
	}

	@Test
	void deleteJmsMessages() throws Exception {
		send("DeleteQ", "gone", "stays");
		String gone = ids("DeleteQ")[0];
		assertEquals("Executed Successfully\n", Console.run("delete-jms-messages", "-dest", "DeleteQ", "-id", gone));
		// The first ID is already deleted: two are requested, that one fails, and the other is
		// deleted, leaving none.
		assertTrue(Console.run("rmmsg", "-dest", "DeleteQ", "-id", gone + "," + ids("DeleteQ")[0])
				.startsWith("Deleting 2 messages failed for 1 messages."), "the requested count, then the failed one");
		assertEquals(0, ids("DeleteQ").length);
	}

	@Test
	void moveJmsMessages() throws Exception {
		send("MoveQ", "moved");
		// With -all, every message of the queue is moved.
		assertTrue(Console.run("move-jms-messages", "-dest", "MoveQ", "-all", "-target", "MovedQ").startsWith("Successfully moved"));
		assertEquals(0, ids("MoveQ").length);
		assertEquals("moved", receive("MovedQ"));
	}

	@Test
	void exportJmsMessagesAndImportJmsMessages() throws Exception {
		send("ExportQ", "exported");
		Path file = Files.createTempDirectory("export").resolve("messages.xml");
		assertEquals("Successfully exported 1 messages.\n", Console.run("exmsg", "-dest", "ExportQ", "-all", "-path", file.toString()));
		assertTrue(Files.readString(file).contains("<text-message-body>exported</text-message-body>"));
		assertEquals("Successfully imported 1 of 1 messages.\n", Console.run("immsg", "-dest", "ImportQ", "-path", file.toString()));
		// A missing file is reported with the exception name, and the command is marked FAILED.
		assertTrue(Console.run("immsg", "-dest", "ImportQ", "-path", file + ".missing").matches("(?s).*FileNotFoundException.*FAILED"));
		assertEquals("exported", receive("ImportQ"));
	}

	@Test
	void controlJmsDestination() throws Exception {
		// While production is suspended, a send throws.
		assertTrue(Console.run("control-jms-destination", "-dest", "ControlQ", "-suspend", "-produce").endsWith("(production) is suspended\n"));
		assertThrows(JMSException.class, () -> send("ControlQ", "refused"));
		// The result is not checked; the send that follows proves the resume.
		Console.run("destctrl", "-dest", "ControlQ", "-resume", "-produce");
		send("ControlQ", "accepted");
		assertEquals("accepted", receive("ControlQ"));
	}

	@Test
	void listJmsPendingTransactionsAndCommitJmsPendingTransaction() throws Exception {
		prepare("TxQ", "in doubt");
		String tx = Console.run("list-jms-pending-transactions").split("Transaction ID: ")[1];
		assertTrue(tx.contains("| Production | ID:"), tx);
		// The prepared message stays hidden until the commit.
		assertNull(receive("TxQ"));
		assertEquals("Executed Successfully\n", Console.run("commit-jms-pending-transaction", "-id", tx.split("\n")[0]));
		assertEquals("in doubt", receive("TxQ"));
		// The alias pt lists nothing once the commit has ended the transaction.
		assertTrue(Console.run("pt").contains("There are no pending transactions."));
	}

	@Test
	void rules() {
		assertEquals("The destination Nope does not exist.\nFAILED", Console.run("list-jms-messages", "-dest", "Nope"));
		// A missing required option is reported first; any further text is not checked.
		assertTrue(Console.run("view-jms-message", "-dest", "ViewQ").startsWith("Missing required option: id"));
		assertEquals("The server server2 does not exist.\nFAILED", Console.run("list-jms-destinations", "-server", "server2"));
	}
}
