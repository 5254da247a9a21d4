package jeus.jms.client;

import javax.jms.*;
import javax.naming.InitialContext;
import jeus.jms.test.EngineFixture;
import org.junit.jupiter.api.Test;

class R2ScratchTest {
	static long t0 = System.currentTimeMillis();
	static void p(String s) { System.out.println("R2: " + (System.currentTimeMillis() - t0) + " " + s); }
	@Test
	void t() throws Exception {
		EngineFixture.start();
		ConnectionFactory factory = EngineFixture.remoteFactory("jms/ConnectionFactory");
		Connection c = factory.createConnection();
		c.start();
		Session s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
		Topic topic = (Topic) new InitialContext().lookup("jms/ExamplesTopic");
		Queue queue = (Queue) new InitialContext().lookup("jms/ExamplesQueue");
		MessageConsumer sub = s.createConsumer(topic);
		s.createProducer(topic).send(s.createTextMessage("stale"), DeliveryMode.NON_PERSISTENT, 4, 100);
		s.createProducer(topic).send(s.createTextMessage("fresh"), DeliveryMode.NON_PERSISTENT, 4, 60000);
		s.createProducer(queue).send(s.createTextMessage("qstale"), DeliveryMode.NON_PERSISTENT, 4, 100);
		s.createProducer(queue).send(s.createTextMessage("qfresh"), DeliveryMode.NON_PERSISTENT, 4, 60000);
		Thread.sleep(300);
		for (jeus.jms.server.AbstractConsumer ac : jeus.jms.server.manager.DestinationUtil.getLocalTopicManager("ExamplesTopic").getJMSConsumers()) {
			java.lang.reflect.Field f = jeus.jms.server.MessageDispatcher.class.getDeclaredField("manager"); f.setAccessible(true);
			jeus.jms.server.manager.SubscriptionManager m = (jeus.jms.server.manager.SubscriptionManager) f.get(ac);
			p("consumer " + m + " q=" + m.getMessageQueue().getSize() + " " + m.getMessageQueue().getQueueAsList());
		}
		p("sub " + sub.receive(2000));
		p("sub " + sub.receive(1000));
		MessageConsumer q = s.createConsumer(queue);
		p("q " + q.receive(2000));
		p("q " + q.receive(1000));
		c.close();
	}
}
