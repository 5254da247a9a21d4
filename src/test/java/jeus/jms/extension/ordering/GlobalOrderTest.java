/*
 * Sends three messages under one global order key, plus one message without a key, and checks that
 * a keyed message is held back while the one before it is delivered but not acknowledged, even for
 * a second consumer. It then checks that a keyed message which expires instead of being
 * acknowledged stops holding back the next message of the key.
 */
package jeus.jms.extension.ordering;

import static org.junit.jupiter.api.Assertions.*;

import javax.jms.Connection;
import javax.jms.DeliveryMode;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.TextMessage;

import jeus.jms.common.message.UserMessage;
import jeus.jms.test.EngineFixture;
import org.junit.jupiter.api.Test;

/** P5: the messages of one global order key go out one at a time, across the consumers of a queue. */
class GlobalOrderTest {
	static String text(Message m) throws Exception {
		return m == null ? null : ((TextMessage) m).getText();
	}

	@Test
	void theNextMessageOfAKeyWaitsForTheAcknowledgementOfTheOneBefore() throws Exception {
		EngineFixture.start();
		try (Connection c = EngineFixture.remoteFactory("jms/ConnectionFactory").createConnection()) {
			c.start();
			Session s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
			// CLIENT_ACKNOWLEDGE leaves message 1 unacknowledged until one.acknowledge() is
			// called, which keeps 2 waiting.
			Session client = c.createSession(false, Session.CLIENT_ACKNOWLEDGE);
			Queue queue = s.createQueue("ExamplesQueue");
			MessageConsumer first = client.createConsumer(queue);
			MessageProducer producer = s.createProducer(queue);
			for (String text : new String[] { "1", "2", "3" }) {
				TextMessage m = s.createTextMessage(text);
				((UserMessage) m).setGlobalOrderKey("order");
				producer.send(m);
			}
			// This message carries no key, so it serves to show that unkeyed traffic passes while
			// the key is blocked.
			producer.send(s.createTextMessage("free"));
			Message one = first.receive(3000);
			assertEquals("1", text(one));
			// The second consumer uses the auto-acknowledge session, so each message it receives
			// releases the next one of the key.
			MessageConsumer second = s.createConsumer(queue);
			assertEquals("free", text(second.receive(3000)), "a message without the key is not held");
			assertNull(second.receive(500), "2 waits while 1 is not acknowledged");
			one.acknowledge();
			first.close();
			assertEquals("2", text(second.receive(3000)));
			assertEquals("3", text(second.receive(3000)));

			// a message of the key that expires instead of being acknowledged lets the next one go
			second.close();
			producer.send(keyed(s, "expires"), DeliveryMode.NON_PERSISTENT, Message.DEFAULT_PRIORITY, 100);
			producer.send(keyed(s, "next"));
			// The 300 ms sleep outlasts the 100 ms time-to-live of "expires".
			Thread.sleep(300);
			assertEquals("next", text(s.createConsumer(queue).receive(3000)));
		}
	}

	/**
	 * Every message made here uses the key "order". The cast works only because the session's
	 * messages are UserMessage instances.
	 */
	static TextMessage keyed(Session s, String text) throws Exception {
		TextMessage m = s.createTextMessage(text);
		((UserMessage) m).setGlobalOrderKey("order");
		return m;
	}
}
