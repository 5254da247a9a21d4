package jeus.jms.server.manager.produce;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.ThreadPoolExecutor;

import jeus.jms.server.JMSEngine;
import jeus.jms.server.manager.ThreadExecuteManager;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;

/** E5 through the ring of the Disruptor produce manager. */
class DisruptorProduceTest extends ProduceTestBase {
	@BeforeAll
	static void startEngine() throws Exception {
		System.setProperty("jeus.jms.disruptor.enable", "true");
		start(DisruptorMessageProduceManager.class);
	}

	@Test
	@Order(3)
	void aRestartStopsTheRing() throws Exception {
		ThreadPoolExecutor pool = ThreadExecuteManager.getInternalThreadPool();
		JMSEngine.getJMSEngine().restart();
		for (long end = System.currentTimeMillis() + 5000; pool.getActiveCount() > 0 && System.currentTimeMillis() < end;)
			Thread.sleep(10);
		assertEquals(0, pool.getActiveCount(), "the ring's handlers have stopped");
	}
}
