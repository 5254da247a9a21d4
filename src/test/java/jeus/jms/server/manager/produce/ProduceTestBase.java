package jeus.jms.server.manager.produce;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import javax.jms.Connection;
import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.naming.InitialContext;

import jeus.jms.server.JMSEngine;
import jeus.jms.server.manager.DestinationManager;
import jeus.jms.server.manager.DestinationUtil;
import jeus.jms.server.manager.QueueManager;
import jeus.jms.server.manager.SubscriptionUtil;
import jeus.jms.server.manager.TopicDurableSubscriptionManager;
import jeus.jms.server.message.ServerMessage;
import jeus.jms.test.EngineFixture;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Messages sent by a remote client reach their destinations through the produce manager that the
 * engine made (JeusJMSProperties.DISRUPTOR_ENABLE is read once per JVM: each subclass runs in its own).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
abstract class ProduceTestBase {
	static Connection connection;
	static Session session;

	static void start(Class<? extends MessageProduceManager> pipeline) throws Exception {
		EngineFixture.start();
		assertSame(pipeline, JMSEngine.getMessageProduceManager().getClass());
		connection = EngineFixture.remoteFactory("jms/ConnectionFactory").createConnection();
		session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
	}

	@AfterAll
	static void stop() throws Exception {
		connection.close();
	}

	static MessageProducer producer(String jndiName) throws Exception {
		return session.createProducer((javax.jms.Destination) new InitialContext().lookup(jndiName));
	}

	/** The texts in the queue once it holds at least the number asked (a non-persistent send does not wait for it). */
	static List<String> queued(int atLeast) throws Exception {
		QueueManager queue = (QueueManager) DestinationUtil.getDestinationManager("ExamplesQueue");
		for (long end = System.currentTimeMillis() + 5000; queue.getRemainingMessages() < atLeast && System.currentTimeMillis() < end;)
			Thread.sleep(10);
		List<String> texts = new ArrayList<>();
		for (ServerMessage m : queue.getRemainingMessageList())
			texts.add(((TextMessage) m.getClientMessageCopy(true)).getText());
		return texts;
	}

	@Test
	@Order(1)
	void sentMessagesReachTheQueueAndTheDurableSubscription() throws Exception {
		MessageProducer queue = producer("jms/ExamplesQueue");
		queue.send(session.createTextMessage("p1"));
		queue.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
		queue.send(session.createTextMessage("n2"));
		queue.send(session.createTextMessage("n3"));
		assertEquals(List.of("p1", "n2", "n3"), queued(3));
		TextMessage sent = session.createTextMessage("t1");
		producer("jms/ExamplesTopic").send(sent);
		TopicDurableSubscriptionManager durable = SubscriptionUtil.getDurableSubscriptionManager("client1", "durable1");
		for (long end = System.currentTimeMillis() + 5000; durable.getRemainingMessages(null) < 1 && System.currentTimeMillis() < end;)
			Thread.sleep(10);
		assertEquals(1, durable.getRemainingMessages(null));
		assertNotNull(sent.getJMSMessageID(), "the sender was acknowledged");
	}

	@Test
	@Order(2)
	void aClosedDestinationRefusesTheMessageAndThePipelineGoesOn() throws Exception {
		DestinationManager topic = DestinationUtil.getDestinationManager("ExamplesTopic");
		MessageProducer producer = producer("jms/ExamplesTopic");
		topic.preShutdown();
		assertThrows(JMSException.class, () -> producer.send(session.createTextMessage("refused")));
		producer("jms/ExamplesQueue").send(session.createTextMessage("after"));
		assertEquals("after", queued(4).get(3));
	}
}
