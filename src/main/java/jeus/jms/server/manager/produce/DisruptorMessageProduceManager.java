/*
 * Feeds produced server messages through an LMAX Disruptor ring buffer with two chained stages.
 * The first stage checks messages and writes the ones that need persistence to the message store.
 * The second stage distributes and acknowledges them. The constructor calls init, which runs
 * initInternal once to build, wire and start the Disruptor. handleMessageInternal claims a slot,
 * fills its preallocated event and publishes it, and shutdown stops the Disruptor. The factory
 * creates each event object once, and that object is reused every time its slot comes round.
 */
package jeus.jms.server.manager.produce;

import javax.jms.JMSException;

import jeus.jms.common.JeusJMSProperties;
import jeus.jms.server.manager.ThreadExecuteManager;
import jeus.jms.server.message.ServerMessage;
import com.lmax.disruptor.BlockingWaitStrategy;
import com.lmax.disruptor.BusySpinWaitStrategy;
import com.lmax.disruptor.EventFactory;
import com.lmax.disruptor.RingBuffer;
import com.lmax.disruptor.SleepingWaitStrategy;
import com.lmax.disruptor.WaitStrategy;
import com.lmax.disruptor.YieldingWaitStrategy;
import com.lmax.disruptor.dsl.Disruptor;
import com.lmax.disruptor.dsl.ProducerType;

public class DisruptorMessageProduceManager extends MessageProduceManager {

	private static final int DEFAULT_RING_BUFFER_SIZE = 2 * 1024;
	private static final String NON_INTERRUPT = "non-interrupt";
	private static final String SLEEPING = "sleeping";
	private static final String BLOCKING = "blocking";
	private static final String YIELD = "yield";
	private static final String BUSY_SPIN = "busy-spin";

	public static final int BUFFER_SIZE;
	static {
		// A configured size below 1 falls back to 2048 slots. The Disruptor requires the size to
		// be a power of two.
		BUFFER_SIZE = (JeusJMSProperties.PRODUCE_RING_BUFFER_SIZE < 1) ? DEFAULT_RING_BUFFER_SIZE : JeusJMSProperties.PRODUCE_RING_BUFFER_SIZE;
	}

	private Disruptor<MessageProduceEvent> disruptor;
	private RingBuffer<MessageProduceEvent> ringBuffer;
	private static final MessageProduceEventFactory FACTORY = new MessageProduceEventFactory();

	protected DisruptorMessageProduceManager() {
		init();
	}

	@Override
	protected void initInternal() {
		// MULTI producer type allows several threads to call handleMessageInternal at once.
		// Consumer threads come from the internal thread pool.
		disruptor = new Disruptor<>(FACTORY, BUFFER_SIZE, ThreadExecuteManager.getInternalThreadPool(), ProducerType.MULTI, getWaitStrategy());
		disruptor.handleExceptionsWith(new MessageProduceExceptionHandler());
		// then() means the produce handler sees an event only after the store handler has finished
		// with it. Persistence and failure marking therefore happen before distribution and
		// acknowledgement.
		disruptor.handleEventsWith(new MessageStoreHandler()).then(new MessageProduceHandler());

		// ringBuffer must be assigned before handleMessageInternal is used, because that method
		// dereferences it.
		ringBuffer = disruptor.getRingBuffer();
		disruptor.start();
	}

	/**
	 * A type name that matches none of the constants falls back to the same sleeping strategy as
	 * "sleeping".
	 */
	private WaitStrategy getWaitStrategy() {
		switch (JeusJMSProperties.PRODUCE_WAIT_STRATEGY_TYPE) {
		case NON_INTERRUPT:
			return new NonInterruptWaitStrategy();
		case SLEEPING:
			return new SleepingWaitStrategy(5);
		case BLOCKING:
			return new BlockingWaitStrategy();
		case BUSY_SPIN:
			return new BusySpinWaitStrategy();
		case YIELD:
			return new YieldingWaitStrategy();
		default:
			return new SleepingWaitStrategy(5);
		}
	}

	@Override
	public void handleMessageInternal(ServerMessage message) throws JMSException {
		// next() waits while the ring is full, which slows producers down to the pace of the
		// consumers.
		long seq = ringBuffer.next();
		try {
			MessageProduceEvent event = ringBuffer.get(seq);
			event.produceMessage(message);
		} finally {
			// The claimed sequence is published in finally even if filling the event throws. An
			// unpublished sequence would stall every consumer waiting behind it.
			ringBuffer.publish(seq);
		}
	}

	@Override
	protected void shutdownInternal() {
		disruptor.shutdown();
	}

	private static class MessageProduceEventFactory implements EventFactory<MessageProduceEvent> {

		@Override
		public MessageProduceEvent newInstance() {
			return new MessageProduceEvent();
		}
	}
}
