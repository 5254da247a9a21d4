/*
 * Takes one engine through start, suspend and resume, stop and destroy, a second start, a restart,
 * and a failed activation, sharing it through a static field in the order set by @Order.
 * channelAnswer probes the transport listener with the handshake and channel name and reads a
 * single answer byte: 1 means the listener hands the connection to the "jms" channel. registered
 * checks the platform MBean server for the engine's MBeans. Each step checks destinations, JNDI
 * names, the durable subscription and MBean registration against the state the step before it
 * left.
 */
package jeus.jms.server;

import static org.junit.jupiter.api.Assertions.*;

import java.io.DataOutputStream;
import java.lang.management.ManagementFactory;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;

import javax.availability.management.AvailabilityException;
import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.Topic;
import javax.management.ObjectName;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import jeus.jms.server.comm.JMSServiceChannel;
import jeus.jms.server.config.JMSConfig;
import jeus.jms.server.manager.DestinationManager;
import jeus.jms.server.manager.DestinationUtil;
import jeus.jms.server.manager.QueueManager;
import jeus.jms.server.manager.SubscriptionUtil;
import jeus.jms.server.manager.TopicDurableSubscriptionManager;
import jeus.jms.server.manager.TopicManager;
import jeus.jms.test.EngineFixture;
import jeus.server.Server;
import jeus.transport.jeus.JEUSTransport;
import jeus.xml.binding.jeusDD.ConnectionFactoryType;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** One engine through its life, behind the licence check; the methods run in order. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class EngineLifecycleTest {
	/**
	 * Set by test 1 and set again by test 4; tests 2, 3 and 5 use whichever engine the step before
	 * left.
	 */
	private static JMSEngine engine;

	/** Whether the listener hands a connection to the service channel "jms" (1) or refuses it (0). */
	private static int channelAnswer() throws Exception {
		// The base transport server is the listener that hands connections on to service channels.
		InetSocketAddress address = Server.getInstance().getBaseUnifiedTransportServer().getAddress();
		assertEquals("127.0.0.1", address.getAddress().getHostAddress());
		try (Socket socket = new Socket(address.getAddress(), address.getPort())) {
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			// The handshake is an int marker followed by the UTF-encoded channel name; read
			// returns the first byte of the answer, or -1 if the listener closes the socket first.
			out.writeInt(JEUSTransport.HANDSHAKE);
			out.writeUTF(JMSServiceChannel.NAME_PREFIX + "jms");
			out.flush();
			return socket.getInputStream().read();
		}
	}

	private static boolean registered(String jeusType) throws Exception {
		// The pattern matches any domain and any other keys, so one MBean with that jeusType is
		// enough.
		return !ManagementFactory.getPlatformMBeanServer().queryNames(new ObjectName("*:jeusType=" + jeusType + ",*"), null).isEmpty();
	}

	@Test
	@Order(1)
	void startBuildsTheConfiguredResources() throws Exception {
		engine = EngineFixture.start();
		assertTrue(engine.isRunning());
		assertEquals(1, channelAnswer());
		assertTrue(DestinationUtil.getDestinationManager("ExamplesQueue") instanceof QueueManager);
		assertTrue(DestinationUtil.getDestinationManager("ExamplesTopic") instanceof TopicManager);
		InitialContext context = new InitialContext();
		assertEquals("ExamplesQueue", ((Queue) context.lookup("jms/ExamplesQueue")).getQueueName());
		assertEquals("ExamplesTopic", ((Topic) context.lookup("jms/ExamplesTopic")).getTopicName());
		assertTrue(context.lookup("jms/ConnectionFactory") instanceof ConnectionFactory);
		assertNotNull(DestinationUtil.getDeadLetterQueue(), "the dead letter queue is always made");
		// client1 and durable1 name a durable subscription that the configuration defines on
		// ExamplesTopic.
		TopicDurableSubscriptionManager durable = SubscriptionUtil.getDurableSubscriptionManager("client1", "durable1");
		assertEquals("ExamplesTopic", durable.getDestinationManager().getDestinationName());
		assertTrue(registered("JMSResource") && registered("JMSServiceChannel"));
	}

	@Test
	@Order(2)
	void suspendHoldsEveryDestinationAndResumeReleasesOnlyThose() throws Exception {
		// The queue's consumption is suspended before the engine is, so that resume can be shown
		// to leave it suspended.
		QueueManager queue = (QueueManager) DestinationUtil.getDestinationManager("ExamplesQueue");
		queue.suspendConsumption();
		engine.suspend();
		assertTrue(engine.isSuspended());
		// The loop covers every destination manager, including the dead letter queue.
		for (DestinationManager manager : DestinationUtil.getAllDestinationManagers())
			assertTrue(manager.isProductionSuspended() && manager.isConsumptionSuspended(), manager.toString());
		DestinationManager topic = DestinationUtil.getDestinationManager("ExamplesTopic");
		assertThrows(JMSException.class, topic::resumeProduction, "nothing resumes while the engine is suspended");
		// Importing is refused with JMSException as well, even though the message passed is null.
		assertThrows(JMSException.class, () -> topic.importMessage(null, false));
		// A second suspend on a suspended engine is expected not to throw.
		engine.suspend();
		Connection connection = ((ConnectionFactory) new InitialContext().lookup("jms/ConnectionFactory")).createConnection();
		Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		MessageProducer producer = session.createProducer(session.createQueue("ExamplesQueue"));
		JMSException refused = assertThrows(JMSException.class, () -> producer.send(session.createTextMessage("held")));
		// The refusal's message must name the produce-suspended state.
		assertTrue(refused.getMessage().contains("produce-suspended"), refused.getMessage());

		engine.resume();
		assertFalse(engine.isSuspended());
		assertFalse(topic.isProductionSuspended() || topic.isConsumptionSuspended());
		assertFalse(queue.isProductionSuspended());
		assertTrue(queue.isConsumptionSuspended(), "a destination suspended before stays suspended");
		queue.resumeConsumption();
		// This send succeeds now that the engine has resumed.
		producer.send(session.createTextMessage("taken"));
		connection.close();
	}

	@Test
	@Order(3)
	void stopClosesTheChannelAndDestroyReleasesTheResources() throws Exception {
		engine.stopEngine(-1L);
		assertFalse(engine.isRunning());
		assertEquals(0, channelAnswer(), "the listener no longer hands on to the channel");
		assertNull(DestinationUtil.getDestinationManagerWithoutException("ExamplesQueue"));
		assertNull(SubscriptionUtil.getDurableSubscriptionManager("client1", "durable1"));
		// Stopping unbinds both the factory and the destination from JNDI.
		assertThrows(NamingException.class, () -> new InitialContext().lookup("jms/ConnectionFactory"));
		assertThrows(NamingException.class, () -> new InitialContext().lookup("jms/ExamplesQueue"));
		engine.destroyEngine();
		// Only destroyEngine unregisters the MBeans; stopping leaves them registered until then.
		assertFalse(registered("JMSResource") || registered("JMSServiceChannel"));
	}

	@Test
	@Order(4)
	void restartStopsTheEngineAndTheLicenceCheckKeepsItDown() throws Exception {
		// The field takes the new engine, so test 5 activates this one.
		engine = EngineFixture.start();
		assertEquals(1, channelAnswer(), "a destroyed engine starts again");
		assertNotNull(DestinationUtil.getDestinationManager("ExamplesQueue"));
		// Per the test's name, the licence check keeps a restarted engine down, so restart leaves
		// it stopped and releases its destinations and MBean.
		engine.restart();
		assertFalse(engine.isRunning());
		assertEquals(0, channelAnswer());
		assertNull(DestinationUtil.getDestinationManagerWithoutException("ExamplesQueue"));
		assertFalse(registered("JMSResource"));
	}

	@Test
	@Order(5)
	void aFailedActivationRemovesTheChannelItAdded() throws Exception {
		List<ConnectionFactoryType> factories = JMSConfig.getJmsServerType().getConnectionFactory();
		factories.add(factories.get(0)); // a second factory of the same name fails the resources' start
		try {
			// The finally block removes the duplicate whether or not activation throws, so the
			// configuration is left as it was.
			assertThrows(AvailabilityException.class, () -> EngineFixture.activate(engine));
		} finally {
			factories.remove(factories.size() - 1);
		}
		assertNull(JMSEngine.getJMSServiceChannelManager().getServiceChannel("jms"), "a later start may add it again");
	}
}
