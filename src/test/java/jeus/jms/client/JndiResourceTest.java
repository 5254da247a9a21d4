/*
 * Checks JMS resources in JNDI in three ways. A factory and a queue created through the resource
 * creators are bound under their JNDI names, carry messages, and are unbound again on removal. The
 * kind of factory bound follows the interface name and the transactional flag in its info. A
 * configured destination looked up twice yields the same name but distinct objects.
 */
package jeus.jms.client;

import static org.junit.jupiter.api.Assertions.*;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Queue;
import javax.jms.QueueConnectionFactory;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.IllegalStateException;
import javax.jms.QueueConnection;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.XAConnection;
import javax.jms.XAConnectionFactory;
import javax.jms.XAQueueConnection;
import javax.jms.XATopicConnection;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import jeus.container.namingenv.JmsConnectionFactoryInfo;
import jeus.container.namingenv.JmsDestinationInfo;
import jeus.jms.common.destination.JeusQueue;
import jeus.jms.common.destination.JeusTopic;
import jeus.jms.common.resource.JmsConnectionFactoryResourceCreator;
import jeus.jms.common.resource.JmsDestinationResourceCreator;
import jeus.jms.test.EngineFixture;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class JndiResourceTest {
	static InitialContext ctx;

	@BeforeAll
	static void start() throws Exception {
		EngineFixture.start();
		ctx = new InitialContext();
	}

	@Test
	void resourcesCreatedForAnApplicationAreBoundAndUsable() throws Exception {
		// Binds a non-transactional queue connection factory under jms/AppFactory.
		new JmsConnectionFactoryResourceCreator().createResource("jms/AppFactory",
				new JmsConnectionFactoryInfo(QueueConnectionFactory.class.getName(), false, 0, null));
		// The queue takes the resource name AppQueue and is bound under the JNDI name given in its
		// info.
		new JmsDestinationResourceCreator().createResource("AppQueue", new JmsDestinationInfo(Queue.class.getName(), "jms/AppQueue"));
		ConnectionFactory factory = (ConnectionFactory) ctx.lookup("jms/AppFactory");
		Queue queue = (Queue) ctx.lookup("jms/AppQueue");
		assertTrue(queue instanceof JeusQueue);
		assertEquals("AppQueue", queue.getQueueName());
		try (Connection c = factory.createConnection()) {
			c.start();
			Session s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
			s.createProducer(queue).send(s.createTextMessage("through JNDI"));
			assertEquals("through JNDI", ((TextMessage) s.createConsumer(queue).receive(5000)).getText());
		}
		// Removal uses the same names as creation: the queue's resource name and the factory's
		// JNDI name.
		new JmsDestinationResourceCreator().removeResource("AppQueue");
		new JmsConnectionFactoryResourceCreator().removeResource("jms/AppFactory");
		assertThrows(NamingException.class, () -> ctx.lookup("jms/AppQueue"));
		assertThrows(NamingException.class, () -> ctx.lookup("jms/AppFactory"));
	}

	@Test
	void factoryKindFollowsInterfaceAndTransactionality() throws Exception {
		// Setting the transactional flag to true gives a factory that implements
		// XAConnectionFactory.
		new JmsConnectionFactoryResourceCreator().createResource("jms/XAQ",
				new JmsConnectionFactoryInfo(QueueConnectionFactory.class.getName(), true, 0, null));
		new JmsConnectionFactoryResourceCreator().createResource("jms/T",
				new JmsConnectionFactoryInfo(TopicConnectionFactory.class.getName(), false, 0, null));
		try (XAConnection c = ((XAConnectionFactory) ctx.lookup("jms/XAQ")).createXAConnection()) {
			assertNotNull(((XAQueueConnection) c).createXAQueueSession());
			// The XA connection also implements XATopicConnection, but asking it for a topic
			// session throws because the factory was made for queues.
			assertThrows(IllegalStateException.class, ((XATopicConnection) c)::createXATopicSession);
		}
		Object topicFactory = ctx.lookup("jms/T");
		// Not transactional, so not an XA factory.
		assertFalse(topicFactory instanceof XAConnectionFactory);
		try (TopicConnection c = ((TopicConnectionFactory) topicFactory).createTopicConnection()) {
			// Likewise, a topic connection refuses a queue session.
			assertThrows(IllegalStateException.class, () -> ((QueueConnection) c).createQueueSession(false, Session.AUTO_ACKNOWLEDGE));
		}
	}

	@Test
	void configuredDestinationsAreRebuiltFromTheirReference() throws Exception {
		Topic topic = (Topic) ctx.lookup("jms/ExamplesTopic");
		assertTrue(topic instanceof JeusTopic);
		assertEquals("ExamplesTopic", topic.getTopicName());
		// Each lookup builds a new destination object from the bound reference.
		assertNotSame(topic, ctx.lookup("jms/ExamplesTopic"));
	}
}
