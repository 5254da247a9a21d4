package jeus.jms.server.cluster;

import java.nio.file.Path;
import javax.jms.*;
import org.junit.jupiter.api.Test;

class K7ScratchTest {
	@Test
	void explore() throws Exception {
		Path home = ClusterBroker.domain(JMSClusterTest.DOMAIN);
		ClusterBroker s1 = ClusterBroker.start(home, "s1");
		ClusterBroker s2 = ClusterBroker.start(home, "s2");
		try {
			Connection c1 = s1.factory().createConnection();
			c1.setClientID("c1");
			Connection c2 = s2.factory().createConnection();
			try { c2.setClientID("c1"); System.out.println("K7 clientid: accepted twice"); } catch (JMSException e) { System.out.println("K7 clientid: refused " + e); }
			c2.close(); c2 = s2.factory().createConnection();
			Connection c0 = s1.factory().createConnection();
			Session x1 = c1.createSession(false, Session.AUTO_ACKNOWLEDGE);
			Session x0 = c0.createSession(false, Session.AUTO_ACKNOWLEDGE); c0.start();
			Session x2 = c2.createSession(false, Session.AUTO_ACKNOWLEDGE);
			// shared
			MessageConsumer sh1 = x0.createSharedConsumer(x0.createTopic("DT"), "sh");
			MessageConsumer sh2 = x2.createSharedConsumer(x2.createTopic("DT"), "sh");
			c1.start(); c2.start();
			MessageProducer p = x1.createProducer(x1.createTopic("DT"));
			for (int i = 0; i < 4; i++) p.send(x1.createTextMessage("m" + i));
			int n = 0; Message m;
			while ((m = sh2.receive(2000)) != null) { n++; System.out.println("K7 sh2 " + ((TextMessage) m).getText()); }
			while ((m = sh1.receive(1000)) != null) { n++; System.out.println("K7 sh1 " + ((TextMessage) m).getText()); }
			System.out.println("K7 shared total " + n);
			// durable on s1 with clientID c1, then same name on s2 with clientID c1 (after closing c1)
			TopicSubscriber d1 = x1.createDurableSubscriber(x1.createTopic("DT"), "d1");
			d1.close();
			p.send(x1.createTextMessage("while away"));
			c1.close();
			Connection c3 = s2.factory().createConnection(); c3.setClientID("c1");
			Session x3 = c3.createSession(false, Session.AUTO_ACKNOWLEDGE);
			TopicSubscriber d3 = x3.createDurableSubscriber(x3.createTopic("DT"), "d1");
			c3.start();
			m = d3.receive(3000);
			System.out.println("K7 durable on s2 got " + (m == null ? null : ((TextMessage) m).getText()));
			c3.close(); c2.close();
			Connection c4 = s1.factory().createConnection(); c4.setClientID("c1");
			Session x4 = c4.createSession(false, Session.AUTO_ACKNOWLEDGE);
			TopicSubscriber d4 = x4.createDurableSubscriber(x4.createTopic("DT"), "d1");
			c4.start();
			m = d4.receive(2000);
			System.out.println("K7 durable back on s1 got " + (m == null ? null : ((TextMessage) m).getText()));
			c4.close();
		} finally {
			s2.stop();
			s1.stop();
		}
	}
}
