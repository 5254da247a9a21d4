/*
 * Drives the client's local persistent queue against a running broker. A test takes the broker's
 * service channel away, sends while it is gone, brings it back, and checks that the messages kept
 * as files in a temporary folder are delivered and the files removed. The folder is set through a
 * system property before the engine starts and is shared by all tests; .msg files in it count
 * messages still waiting. A listener records each forward or failure and counts down a latch, so a
 * test can wait for all outcomes.
 */
package jeus.jms.client;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.naming.InitialContext;

import jeus.jms.LPQMessageListener;
import jeus.jms.client.facility.factory.JeusConnectionFactory;
import jeus.jms.client.facility.session.JeusSession;
import jeus.jms.common.destination.JeusQueue;
import jeus.jms.server.JMSClientEntry;
import jeus.jms.server.JMSEngine;
import jeus.jms.server.JMSRemoteClientEntry;
import jeus.jms.server.comm.JMSServiceChannelManager;
import jeus.jms.server.config.JMSConfig;
import jeus.jms.test.EngineFixture;
import jeus.xml.binding.jeusDD.JmsServiceConfigType;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** C17: a session sending with the local persistent queue keeps its messages on disk and forwards them when the broker is back. */
class LPQTest {
	static File folder;
	static Queue queue;

	@BeforeAll
	static void start() throws Exception {
		folder = Files.createTempDirectory("lpq").toFile();
		// Set before the engine and any client start, so the queue files land in this test's own
		// empty folder.
		System.setProperty("jeus.jms.lpq.config", folder.getPath());
		EngineFixture.start();
		queue = (Queue) new InitialContext().lookup("jms/ExamplesQueue");
	}

	static JeusConnectionFactory factory(boolean failover) throws Exception {
		JeusConnectionFactory factory = EngineFixture.remoteFactory("jms/ConnectionFactory");
		// Failover and reconnect are switched together: on for a connection that must come back by
		// itself, off for one meant to stay down.
		factory.getEntryContext().setFailoverEnabled(failover);
		factory.getEntryContext().setReconnectEnabled(failover);
		// a forward in flight when the socket drops is tried again after this time
		factory.getEntryContext().setRequestBlockingTime(5000);
		return factory;
	}

	/** As the reconnect test does: the channel is removed and the clients' sockets drop. */
	static JmsServiceConfigType takeChannelAway() throws Exception {
		JMSServiceChannelManager channels = JMSEngine.getJMSServiceChannelManager();
		// Takes the first configured service channel and returns its config so the same one can be
		// added back.
		JmsServiceConfigType config = JMSConfig.getServiceConfigs().get(0);
		channels.removeJMSServiceChannel(config.getName());
		// Stops every client's socket; the cast holds only while all client entries are remote
		// ones.
		for (JMSClientEntry client : channels.getAllClientEntries())
			((JMSRemoteClientEntry) client).getTransport().stop();
		return config;
	}

	static void bringChannelBack(JmsServiceConfigType config) throws Exception {
		// Waits a second before the channel is added back and started.
		Thread.sleep(1000);
		JMSEngine.getJMSServiceChannelManager().addJMSServiceChannel(config).start();
	}

	static String[] kept() {
		return folder.list((dir, name) -> name.endsWith(".msg"));
	}

	static class Heard implements LPQMessageListener {
		final List<Message> forwarded = new CopyOnWriteArrayList<>();
		final List<JMSException> failed = new CopyOnWriteArrayList<>();
		/**
		 * Counted down once per outcome, forwarded or failed, so a test sets it to the number of
		 * messages it sends.
		 */
		final CountDownLatch latch;

		Heard(int count) {
			latch = new CountDownLatch(count);
		}

		public void onForwarded(Message message) {
			forwarded.add(message);
			latch.countDown();
		}

		public void onForwardFailed(Message message, JMSException exception) {
			failed.add(exception);
			latch.countDown();
		}
	}

	@Test
	void sendsWhileTheBrokerIsAwayAndForwardsInOrderWhenItIsBack() throws Exception {
		try (Connection c = factory(true).createConnection()) {
			JeusSession s = (JeusSession) c.createSession(false, Session.AUTO_ACKNOWLEDGE);
			// From here on, the session's sends are kept in the local queue, as the file count
			// below checks.
			s.setLPQOnly(true);
			Heard heard = new Heard(3);
			s.setLPQMessageListener(heard);
			MessageProducer producer = s.createProducer(queue);
			// The consumer is on another session of the same connection, so it resumes with that
			// connection after reconnect.
			MessageConsumer consumer = c.createSession(false, Session.AUTO_ACKNOWLEDGE).createConsumer(queue);
			c.start();
			JmsServiceConfigType config = takeChannelAway();
			long start = System.currentTimeMillis();
			for (String text : new String[] { "one", "two", "three" })
				producer.send(s.createTextMessage(text));
			// The three sends must finish well under the 5 s request blocking time, showing they
			// were kept locally rather than held for the broker.
			assertTrue(System.currentTimeMillis() - start < 5000, "the sends waited for the broker");
			// One file per message while the broker is away.
			assertEquals(3, kept().length);
			bringChannelBack(config);
			for (String text : new String[] { "one", "two", "three" })
				assertEquals(text, ((TextMessage) consumer.receive(30000)).getText());
			assertTrue(heard.latch.await(30, TimeUnit.SECONDS));
			assertEquals(3, heard.forwarded.size());
			// The files are removed once forwarded.
			assertEquals(0, kept().length);
		}
	}

	@Test
	void aNewSenderForwardsWhatAStoppedClientKept() throws Exception {
		Connection stopped = factory(false).createConnection();
		Session s = stopped.createSession(false, Session.AUTO_ACKNOWLEDGE);
		MessageProducer producer = s.createProducer(queue);
		JmsServiceConfigType config = takeChannelAway();
		TextMessage message = s.createTextMessage("left");
		// Without setLPQOnly, this property routes just this message through the local queue.
		message.setBooleanProperty("JMS_JEUS_USE_LPQ", true);
		producer.send(message);
		// Closing drops the sender, so only the file on disk is left to deliver.
		stopped.close();
		assertEquals(1, kept().length);
		bringChannelBack(config);
		// A fresh connection against the same folder; its consumer receives the message the closed
		// client left.
		try (Connection c = factory(false).createConnection()) {
			MessageConsumer consumer = c.createSession(false, Session.AUTO_ACKNOWLEDGE).createConsumer(queue);
			c.start();
			assertEquals("left", ((TextMessage) consumer.receive(30000)).getText());
			// Polls up to 300 times at 100 ms, 30 s in all, for the file to go.
			for (int i = 0; i < 300 && kept().length > 0; i++)
				Thread.sleep(100); // the file goes once the broker's answer is in
			assertEquals(0, kept().length);
		}
	}

	@Test
	void aMessageTheBrokerRefusesIsSetAsideAndTheNextOneGoesOn() throws Exception {
		try (Connection c = factory(false).createConnection()) {
			JeusSession s = (JeusSession) c.createSession(false, Session.AUTO_ACKNOWLEDGE);
			Heard heard = new Heard(2);
			// The listener is given at start, before the session switches to local-only sending.
			s.startLPQ(heard);
			s.setLPQOnly(true);
			// No bound destination, so each send names its own.
			MessageProducer producer = s.createProducer(null);
			MessageConsumer consumer = s.createConsumer(queue);
			c.start();
			// A queue the broker does not know, so forwarding this message fails.
			producer.send(new JeusQueue(EngineFixture.SERVER, "NoSuchQueue"), s.createTextMessage("refused"));
			producer.send(queue, s.createTextMessage("after"));
			// Its arrival shows the refused message did not hold back the one after it.
			assertEquals("after", ((TextMessage) consumer.receive(30000)).getText());
			assertTrue(heard.latch.await(30, TimeUnit.SECONDS));
			// Two outcomes in all: the refused message failed and the other was forwarded.
			assertEquals(1, heard.failed.size());
			// The refused message is kept in the folder as one .failed file.
			assertEquals(1, folder.list((dir, name) -> name.endsWith(".failed")).length);
		}
	}
}
