package jeus.jms.server;

import static org.junit.jupiter.api.Assertions.*;

import javax.naming.InitialContext;

import jeus.jms.server.manager.DestinationUtil;
import jeus.jms.test.EngineFixture;
import org.junit.jupiter.api.Test;

class EngineStartTest {
	@Test
	void startsBehindTheLicenceCheck() throws Exception {
		JMSEngine engine = EngineFixture.start();
		assertTrue(engine.isRunning());
		assertNotNull(DestinationUtil.getDestinationManager("ExamplesQueue"));
		assertNotNull(DestinationUtil.getDestinationManager("ExamplesTopic"));
		assertNotNull(DestinationUtil.getDeadLetterQueue());
		assertNotNull(new InitialContext().lookup("jms/ConnectionFactory"));
	}
}
