/*
 * Holds subscription messages awaiting client acknowledgement, keyed by message ID, and applies
 * flow control to the subscription queue. An atomic count rises only when a new key is stored and
 * falls only when a key is actually removed. Reaching maxPendingLimit suspends dispatch. Falling
 * to maxSuspendLimit lifts the suspension and resubmits the queue to the internal serial executor.
 * Both checks are skipped while the queue reports a sync request, and both re-read the count under
 * the manager's lock before acting.
 */
package jeus.jms.server.manager;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import jeus.jms.common.message.MessageID;
import jeus.jms.common.util.log.JeusMessage_JMS5;
import jeus.jms.common.util.log.LogUtils;
import jeus.jms.server.JMSEngine;
import jeus.jms.server.message.SubscriptionMessage;
import jeus.util.logging.JeusLogger;

/**
 * Buffers the message that has not acknowledged by client. Message dispatching
 * is suspended if the pending limit more than maximum pending limit. Message
 * dispatching is resumed if the pending limit is less than resume threshold.
 */
public class AcknowledgeQueue extends ConcurrentHashMap<MessageID, SubscriptionMessage> {
	private static final JeusLogger logger = LogUtils.getLogger(AcknowledgeQueue.class);
	private final SubscriptionQueue queue;
	private final int maxPendingLimit;
	private final int maxSuspendLimit;
	/**
	 * Kept apart from the map's own size; replacing an existing key leaves it unchanged.
	 */
	private final AtomicInteger count = new AtomicInteger(0);
	private final SubscriptionManager manager;

	public AcknowledgeQueue(SubscriptionManager manager, SubscriptionQueue queue, int maxPendingLimit, float resumeDispatchFactor) {
		this.manager = manager;
		this.queue = queue;
		this.maxPendingLimit = maxPendingLimit;
		// Truncated toward zero: 1000 × 0.8 gives 800, and 7 × 0.5 gives 3.
		this.maxSuspendLimit = (int)(this.maxPendingLimit * resumeDispatchFactor);

		if (LogUtils.isLoggable(logger, JeusMessage_JMS5._6481_LEVEL))
			LogUtils.log(logger, JeusMessage_JMS5._6481_LEVEL, JeusMessage_JMS5._6481, this.maxPendingLimit, resumeDispatchFactor);
	}

	private void checkSuspend(int size) {
		if (queue.syncRequested())
			return;

		if (maxPendingLimit <= size) {
			synchronized (manager) {
				// The count is re-read under the lock because concurrent removes may have lowered
				// it since the increment.
				if (maxPendingLimit <= count.get()) { // Check again
					if (queue.suspendByFlowControl(true) && LogUtils.isLoggable(logger, JeusMessage_JMS5._6482_LEVEL))
						LogUtils.log(logger, JeusMessage_JMS5._6482_LEVEL, JeusMessage_JMS5._6482, size, queue.getSize());
				}
			}
		}
	}

	private void checkResume(int size) {
		if (queue.syncRequested())
			return;

		if (maxSuspendLimit >= size) {
			synchronized (manager) {
				if (maxSuspendLimit >= count.get()) {
					// The queue is resubmitted only when suspendByFlowControl(false) returns true.
					if (queue.suspendByFlowControl(false)) {
						if (LogUtils.isLoggable(logger, JeusMessage_JMS5._6483_LEVEL))
							LogUtils.log(logger, JeusMessage_JMS5._6483_LEVEL, JeusMessage_JMS5._6483, size, queue.getSize());
						if (LogUtils.isLoggable(logger, JeusMessage_JMS5._6484_LEVEL))
							LogUtils.log(logger, JeusMessage_JMS5._6484_LEVEL, JeusMessage_JMS5._6484);

						// Running the queue on the serial executor restarts dispatching.
						ThreadExecuteManager.getInternalSerialExecutor().execute(queue);
					}
				}
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public SubscriptionMessage put(MessageID key, SubscriptionMessage value) {
		SubscriptionMessage o = super.put(key, value);
		if (o == null) {
			checkSuspend(count.incrementAndGet());
		}
		return o;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public SubscriptionMessage putIfAbsent(MessageID key, SubscriptionMessage value) {
		SubscriptionMessage o = super.putIfAbsent(key, value);
		if (o == null) {
			checkSuspend(count.incrementAndGet());
		}
		return o;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public SubscriptionMessage remove(Object key) {
		SubscriptionMessage o = super.remove(key);
		if (o != null) {
			checkResume(count.decrementAndGet());
		}
		return o;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void clear() {
		// The count is zeroed without calling checkResume, so a suspended queue is not resumed
		// here.
		count.getAndSet(0);
		super.clear();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int size() {
		// Returns the counter rather than the map's own element count.
		return count.get();
	}

}
