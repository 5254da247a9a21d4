package jeus.jms.client;

import javax.jms.*;
import jeus.jms.test.EngineFixture;
import org.junit.jupiter.api.Test;

class R2ScratchTest {
	static long t0 = System.currentTimeMillis();
	static void p(String s) { System.out.println("R2: " + (System.currentTimeMillis() - t0) + " " + s); }
	@Test
	void t() throws Exception {
		EngineFixture.start();
		ConnectionFactory factory = EngineFixture.remoteFactory("jms/ConnectionFactory");
		Connection other = factory.createConnection();
		Session o = other.createSession(false, Session.AUTO_ACKNOWLEDGE);
		Connection owner = factory.createConnection();
		Session s = owner.createSession(false, Session.AUTO_ACKNOWLEDGE);
		TemporaryQueue deleted = s.createTemporaryQueue();
		MessageConsumer consumer = s.createConsumer(deleted);
		p("a");
		try { deleted.delete(); p("deleted while used!"); } catch (JMSException e) { p("refused " + e); }
		consumer.close();
		deleted.delete();
		p("b");
		try { o.createProducer(deleted).send(o.createTextMessage("x")); p("sent to deleted!"); } catch (JMSException e) { p("refused " + e); }
		TemporaryQueue closed = s.createTemporaryQueue();
		owner.close();
		p("c");
		try { o.createProducer(closed).send(o.createTextMessage("x")); p("sent to closed!"); } catch (JMSException e) { p("refused " + e); }
		other.close();
	}
}
