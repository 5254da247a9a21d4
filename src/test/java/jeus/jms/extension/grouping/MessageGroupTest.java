/*
 * Turns off group pass-through for the queue in the engine's configuration, then sends three
 * messages of one group out of order. It checks that nothing is delivered while number 1 is
 * missing, and that once it arrives all three come out in numbering order.
 */
package jeus.jms.extension.grouping;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import javax.jms.Connection;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;

import jeus.jms.test.EngineFixture;
import org.junit.jupiter.api.Test;

/** P5: a message group is held until all of it is there, then delivered in its numbering order. */
class MessageGroupTest {
	/**
	 * Marks a text message with the group name, its number within the group, and whether it ends
	 * the group; the text is the number itself.
	 */
	static void send(Session s, MessageProducer producer, int number, boolean end) throws Exception {
		TextMessage m = s.createTextMessage(String.valueOf(number));
		m.setStringProperty("JMS_JEUS_MSG_GROUP_NAME", "group");
		m.setIntProperty("JMS_JEUS_MSG_GROUP_NUMBERING", number);
		m.setBooleanProperty("JMS_JEUS_MSG_GROUP_END", end);
		producer.send(m);
	}

	@Test
	void aGroupIsDeliveredWholeAndInOrder() throws Exception {
		// the destination's own setting; a destination lets groups pass unless it is turned off
		EngineFixture.configure(xml -> xml.replace("<type>queue</type>", "<type>queue</type><message-group-pass>false</message-group-pass>"));
		// The configuration change above has to be made before the engine starts, so that the
		// queue is built with it.
		EngineFixture.start();
		try (Connection c = EngineFixture.remoteFactory("jms/ConnectionFactory").createConnection()) {
			c.start();
			Session s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
			MessageConsumer consumer = s.createConsumer(s.createQueue("ExamplesQueue"));
			MessageProducer producer = s.createProducer(s.createQueue("ExamplesQueue"));
			// Number 3 carries the end flag but arrives first; 1 and 2 are still missing.
			send(s, producer, 3, true);
			send(s, producer, 2, false);
			assertNull(consumer.receive(500), "the group is not complete");
			send(s, producer, 1, false);
			List<String> texts = new ArrayList<>();
			// The first receive waits 3 s for the group to be released; later receives wait only
			// 300 ms, so the loop ends soon after the last message.
			for (Message m; (m = consumer.receive(texts.isEmpty() ? 3000 : 300)) != null;)
				texts.add(((TextMessage) m).getText());
			assertEquals(List.of("1", "2", "3"), texts);
		}
	}
}
