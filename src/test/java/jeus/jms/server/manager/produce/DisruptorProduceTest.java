package jeus.jms.server.manager.produce;

import org.junit.jupiter.api.BeforeAll;

/** E5 through the ring of the Disruptor produce manager. */
class DisruptorProduceTest extends ProduceTestBase {
	@BeforeAll
	static void startEngine() throws Exception {
		System.setProperty("jeus.jms.disruptor.enable", "true");
		start(DisruptorMessageProduceManager.class);
	}
}
