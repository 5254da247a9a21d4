package jeus.jms.client;

import static org.junit.jupiter.api.Assertions.*;
import javax.jms.*;
import javax.naming.InitialContext;
import jeus.jms.test.EngineFixture;
import org.junit.jupiter.api.Test;

class R2ScratchTest {
	@Test
	void t() throws Exception {
		EngineFixture.start();
		ConnectionFactory factory = EngineFixture.remoteFactory("jms/ConnectionFactory");
		Topic topic = (Topic) new InitialContext().lookup("jms/ExamplesTopic");
		Connection c = factory.createConnection();
		c.start();
		Session s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
		MessageConsumer a = s.createSharedDurableConsumer(topic, "sd");
		s.createProducer(topic).send(s.createTextMessage("x1"));
		System.out.println("R2: open: " + a.receive(2000));
		a.close();
		s.createProducer(topic).send(s.createTextMessage("x2"));
		Thread.sleep(500); jeus.jms.server.manager.TopicDurableSubscriptionManager m = jeus.jms.server.manager.SubscriptionUtil.getDurableSubscriptionManager(null, "sd"); System.out.println("R2: mgr " + m + " q=" + m.getMessageQueue().getSize());
		MessageConsumer b = s.createSharedDurableConsumer(topic, "sd");
		System.out.println("R2: reopened: " + b.receive(2000));
		c.close();
	}
}
