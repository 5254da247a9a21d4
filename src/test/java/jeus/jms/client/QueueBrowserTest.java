/*
 * Sends three messages carrying an int property n, then browses the queue with and without a
 * selector over a remote connection. It then checks that a consumer still finds the messages,
 * showing that browsing does not remove them. browse reads the texts in enumeration order and
 * closes the browser.
 */
package jeus.jms.client;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.jms.Connection;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.naming.InitialContext;

import jeus.jms.test.EngineFixture;
import org.junit.jupiter.api.Test;

/** C7: a queue browser over a remote connection shows the queue's messages and leaves them there. */
class QueueBrowserTest {
	/**
	 * Collects every text from the enumeration and closes the browser before returning; the cast
	 * expects each message to be a TextMessage.
	 */
	static List<String> browse(QueueBrowser browser) throws Exception {
		List<String> texts = new ArrayList<>();
		for (Enumeration<?> e = browser.getEnumeration(); e.hasMoreElements();)
			texts.add(((TextMessage) e.nextElement()).getText());
		browser.close();
		return texts;
	}

	@Test
	void browsesWithAndWithoutASelector() throws Exception {
		EngineFixture.start();
		Queue queue = (Queue) new InitialContext().lookup("jms/ExamplesQueue");
		try (Connection c = EngineFixture.remoteFactory("jms/ConnectionFactory").createConnection()) {
			Session s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
			MessageProducer producer = s.createProducer(queue);
			for (int i = 0; i < 3; i++) {
				Message m = s.createTextMessage("m" + i);
				m.setIntProperty("n", i);
				producer.send(m);
			}
			assertEquals(List.of("m0", "m1", "m2"), browse(s.createBrowser(queue)));
			// The selector n >= 1 drops m0 and keeps m1 and m2 in send order.
			assertEquals(List.of("m1", "m2"), browse(s.createBrowser(queue, "n >= 1")));
			// Both browses run before start; starting is needed only for the consumer's receive
			// below.
			c.start();
			assertNotNull(s.createConsumer(queue).receive(5000), "browsing leaves the messages");
		}
	}
}
