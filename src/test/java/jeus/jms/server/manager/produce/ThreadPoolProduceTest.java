package jeus.jms.server.manager.produce;

import org.junit.jupiter.api.BeforeAll;

/** E5 through the serial queues of the thread-pool produce manager (the default). */
class ThreadPoolProduceTest extends ProduceTestBase {
	@BeforeAll
	static void startEngine() throws Exception {
		start(ThreadPoolMessageProduceManager.class);
	}
}
