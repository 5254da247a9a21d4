package jeus.jms.server.cluster;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import javax.jms.Connection;
import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.junit.jupiter.api.Test;

/** K2: a standby takes over the store of an active broker that fails, and hands it back when the broker returns. */
class FailoverTest {
	static String server(String name) {
		return "<server><name>" + name + "</name><listen-address>127.0.0.1</listen-address><listen-port>0</listen-port>"
				+ "<jms-engine><failover-check-count>1</failover-check-count><failover-check-timeout>1</failover-check-timeout>"
				+ "<service-config><name>jms</name></service-config><persistence-store><journal/></persistence-store>"
				+ "<connection-factory><name>ConnectionFactory</name></connection-factory></jms-engine></server>";
	}

	static final String DOMAIN = "<domain><name>domain1</name><servers>" + server("s1") + server("s2") + "</servers>"
			+ "<clusters><cluster><name>cluster1</name><servers><server-name>s1</server-name><server-name>s2</server-name></servers>"
			+ "<standby-servers><server-name>s2</server-name></standby-servers>"
			+ "<jms-resource><destination><name>Q</name><type>queue</type></destination></jms-resource></cluster></clusters></domain>";

	@Test
	void theStandbyTakesOverTheFailedBrokersStoreAndHandsItBack() throws Exception {
		Path home = ClusterBroker.domain(DOMAIN);
		ClusterBroker s1 = ClusterBroker.start(home, "s1");
		ClusterBroker s2 = ClusterBroker.start(home, "s2");
		try {
			try (Connection c = s1.factory().createConnection()) {
				Session session = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
				MessageProducer producer = session.createProducer(session.createQueue("Q"));
				producer.setDeliveryMode(DeliveryMode.PERSISTENT);
				producer.send(session.createTextMessage("first"));
				producer.send(session.createTextMessage("second"));
			}
			s1.kill();
			assertEquals("first", receive(s2));
			s1 = ClusterBroker.start(home, "s1");
			assertEquals("second", receive(s1));
		} finally {
			s1.stop();
			s2.stop();
		}
	}

	private static String receive(ClusterBroker broker) throws Exception {
		try (Connection c = connect(broker)) {
			Session session = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
			MessageConsumer consumer = session.createConsumer(session.createQueue("Q"));
			c.start();
			TextMessage message = (TextMessage) consumer.receive(20000);
			return message == null ? null : message.getText();
		}
	}

	/** A connection once the broker takes clients: a standby takes them once it has taken over. */
	private static Connection connect(ClusterBroker broker) throws Exception {
		for (long end = System.currentTimeMillis() + 20000;; Thread.sleep(200)) {
			try {
				return broker.factory().createConnection();
			} catch (JMSException refused) {
				if (System.currentTimeMillis() > end)
					throw refused;
			}
		}
	}
}
