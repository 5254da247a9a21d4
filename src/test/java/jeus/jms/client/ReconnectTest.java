package jeus.jms.client;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Collection;

import javax.jms.Connection;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.naming.InitialContext;

import jeus.jms.client.facility.factory.JeusConnectionFactory;
import jeus.jms.server.JMSClientEntry;
import jeus.jms.server.JMSEngine;
import jeus.jms.server.JMSRemoteClientEntry;
import jeus.jms.server.comm.JMSServiceChannelManager;
import jeus.jms.server.config.JMSConfig;
import jeus.jms.test.EngineFixture;
import jeus.xml.binding.jeusDD.JmsServiceConfigType;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** C13: a remote connection whose socket dropped reconnects once the broker's channel is back. */
class ReconnectTest {
	static JeusConnectionFactory factory;
	static Queue queue;

	@BeforeAll
	static void start() throws Exception {
		EngineFixture.start();
		queue = (Queue) new InitialContext().lookup("jms/ExamplesQueue");
		factory = EngineFixture.remoteFactory("jms/ConnectionFactory");
		factory.getEntryContext().setFailoverEnabled(true);
		factory.getEntryContext().setReconnectEnabled(true);
	}

	interface Loss {
		void lose(JMSRemoteClientEntry server) throws Exception;
	}

	/** The session's producer and consumer work after the loss; the broker's entry is kept or made anew. */
	static void survives(boolean kept, Loss loss) throws Exception {
		try (Connection c = factory.createConnection()) {
			Session s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
			MessageProducer producer = s.createProducer(queue);
			MessageConsumer consumer = s.createConsumer(queue);
			c.start();
			JMSClientEntry server = clients().iterator().next();
			loss.lose((JMSRemoteClientEntry) server);
			producer.send(s.createTextMessage("after"));
			assertEquals("after", ((TextMessage) consumer.receive(10000)).getText());
			assertEquals(kept, server == clients().iterator().next());
		}
	}

	static Collection<JMSClientEntry> clients() {
		return JMSEngine.getJMSServiceChannelManager().getAllClientEntries();
	}

	@Test
	void reconnectsWhenTheChannelComesBack() throws Exception {
		survives(true, server -> {
			JMSServiceChannelManager channels = JMSEngine.getJMSServiceChannelManager();
			JmsServiceConfigType config = JMSConfig.getServiceConfigs().get(0);
			channels.removeJMSServiceChannel(config.getName());
			server.getTransport().stop(); // the socket drops while the channel is away
			Thread.sleep(1000);
			channels.addJMSServiceChannel(config).start();
		});
	}

	@Test
	void recreatesWhatTheBrokerNoLongerHas() throws Exception {
		survives(false, server -> {
			server.shutdownAll(); // as when the keep-alive time ran out
			Thread.sleep(1000); // a send in the moment the client learns of the loss is lost with it
		});
	}
}
