/*
 * Manages a topic subscription whose messages go out through a multicast send entry. The
 * constructor builds the subscription and a send entry configured from the topic destination's
 * multicast address, port, buffer size and thread pool bounds, then starts both; if startup
 * throws, the manager shuts itself down. A message dispatched to the inner queue is enqueued, and
 * the queue is then run on the internal executor. dispatchMessage sends the message through the
 * send entry and reports it as DISPATCHED. A processing result of 0 reports DELIVERED, and a
 * result of 1 recovers the message.
 */
package jeus.jms.server.manager;

import javax.jms.JMSException;

import jeus.jms.common.comm.JMSMulticastSendEntry;
import jeus.jms.common.util.log.JeusMessage_JMS5;
import jeus.jms.server.config.JMSConfig;
import jeus.jms.server.message.MessageEvent;
import jeus.jms.server.message.ServerMessage;
import jeus.jms.server.message.SubscriptionEvent;
import jeus.jms.server.message.SubscriptionMessage;
import jeus.util.collection.queue.ExecutableQueue;
import jeus.util.grace.GracefulShutdown;

/**
 * This class manage topic subscription for multicast delivery.
 */
public class TopicMulticastSubscriptionManager extends AbstractSubscriptionManager<TopicSubscription> {
	/** dispatcher for delivery message */
	private final JMSMulticastSendEntry dispatcher;

	/**
	 * Constructor for multicast
	 */
	public TopicMulticastSubscriptionManager(long id, TopicManager topicManager) {
		super(new TopicSubscription(id, topicManager, null, false, false, false, false));
		// The send entry is named from the server name, '_' and the destination name, so server
		// "s1" with topic "T" gives "s1_T".
		dispatcher = new JMSMulticastSendEntry(JMSConfig.getServerName() + '_' + topicManager.getDestinationName(),
		        topicManager.getDestination().getMulticastAddress(), topicManager.getDestination().getMulticastPort(),
		        topicManager.getDestination().getBufferSize(), topicManager.getDestination().getThreadPoolMinSize(),
		        topicManager.getDestination().getThreadPoolMaxSize());
		// Runs only after dispatcher is assigned, because initialize calls dispatcher.init and
		// start; calling it earlier would use a null field.
		initialize();
	}

	@Override
	public void initialize() {
		try {
			super.initialize();

			dispatcher.init();
			dispatcher.start();
		} catch (Exception e) {
			if (logger.isLoggable(JeusMessage_JMS5._6852_LEVEL))
				logger.log(JeusMessage_JMS5._6852_LEVEL, JeusMessage_JMS5._6852, dispatcher, e);
			// Any exception from superclass setup or from starting the sender leads to shutdown,
			// which also shuts down the dispatcher.
			shutdown(-1L);
		}
	}

	/**
	 * Initialize control flow control variables.
	 */
	protected void initializeControlFlowConfiguration() {
		// With the largest int as the pending limit, the pending count cannot in practice reach
		// it.
		maxPendingLimit = Integer.MAX_VALUE;
		resumeDispatchFactor = 1.0f;
	}

	@Override
	protected void initializeMsgQueue() {
		this.msgQueue = new MulticastSubscriptionQueue(this);
	}

	/**
	 * Subscription queue which hands every enqueued message to the internal executor.
	 */
	private class MulticastSubscriptionQueue extends SubscriptionQueue {
		MulticastSubscriptionQueue(AbstractSubscriptionManager subscription) {
			super(subscription);
		}

		/**
		 * @see jeus.jms.server.manager.SubscriptionQueue#dispatchMessage(jeus.jms.server.message.SubscriptionMessage, EnqueueReason)
		 */
		public void dispatchMessage(SubscriptionMessage message, ExecutableQueue.EnqueueReason enqueueReason) {
			// The message is queued before the queue is handed to the executor, so the run started
			// here already sees it.
			enqueue(message, enqueueReason);
			TopicMulticastSubscriptionManager.this.internalExecutor.execute(this);
		}

		/**
		 * @see jeus.util.collection.queue.ExecutableQueueBlock#preProcess(java.lang.Object)
		 */
		@Override
		public boolean preProcess(SubscriptionMessage message) {
			// do nothing
			return true;
		}

		/**
		 * @see jeus.util.collection.queue.ExecutableQueueBlock#postProcess(java.lang.Object, int)
		 */
		public boolean postProcess(SubscriptionMessage message, int result) {
			// Result 0 reports delivery and continues. Result 1 recovers the message by ID with
			// false as the second argument and stops. Any other value stops without recovery.
			switch (result) {
			case 0:
				TopicMulticastSubscriptionManager.this.onSubscriptionEvent(message, SubscriptionEvent.DELIVERED);
				return true;

			case 1:
				recover(message.getMessageID(), false);
				return false;

			default:
				return false;
			}
		}

		/**
		 * @see jeus.util.collection.queue.ExecutableQueueBlock#prepareExecution()
		 */
		@Override
		public boolean prepareExecution() {
			return true;
		}
	}

	/**
	 * Reads the shutdown flag under this object's monitor, the same lock used by isDispatchable.
	 */
	public synchronized boolean isDistributable() {
		return !shutdown.get();
	}

	public synchronized boolean isDispatchable() {
		return !shutdown.get();
	}

	/**
	 * @see jeus.jms.server.manager.AbstractSubscriptionManager#dispatchMessage(SubscriptionMessage)
	 */
	protected boolean dispatchMessage(SubscriptionMessage message) throws JMSException {
		if (logger.isLoggable(JeusMessage_JMS5._6851_LEVEL))
			logger.log(JeusMessage_JMS5._6851_LEVEL, JeusMessage_JMS5._6851, message, this);

		// If sendData throws, the exception propagates and no DISPATCHED event is raised.
		// Otherwise the method returns true.
		this.dispatcher.sendData(message);
		onSubscriptionEvent(message, SubscriptionEvent.DISPATCHED);
		return true;
	}

	void onDeliver(SubscriptionMessage message) {
		super.onDeliver(message);
		// Completion is reported to the destination manager only when checkReference returns true.
		if (message.checkReference()) {
			subscription.getDestinationManager().onMessageEvent(message, MessageEvent.COMPLETED);
		}
	}

	void onExpire(SubscriptionMessage message) {
		// An expired message is only removed from the queue by its ID, with no further event.
		msgQueue.remove(message.getMessageID());
	}

	public void onException() {
	}

	void onPoison(SubscriptionMessage message) {
		// A poisoned message is handled like an expired one: it is removed by ID.
		msgQueue.remove(message.getMessageID());
	}

	/**
	 * Shuts down the subscription manager and the dispatcher.
	 * 
	 * @see jeus.jms.server.manager.AbstractSubscriptionManager#shutdown(long)
	 */
	@GracefulShutdown
	public void shutdown(long timeout) {
		// The superclass is shut down first, then the multicast sender.
		super.shutdown(timeout);
		this.dispatcher.shutdown();
	}

	/**
	 * @see jeus.jms.server.manager.AbstractSubscriptionManager#createSubscriptionStatus(jeus.jms.server.message.ServerMessage)
	 */
	public SubscriptionStatus createSubscriptionStatus(ServerMessage message) {
		return new TopicNonDurableSubscriptionStatus(message.getId());
	}

	/**
	 * @see jeus.jms.server.manager.AbstractSubscriptionManager#isSelected(jeus.jms.server.message.ServerMessage)
	 */
	public boolean isSelected(ServerMessage message) {
		// always true
		return true;
	}

	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder();
		// For id 7 and a destination printed as D, this yields "TMCSM[7:D]".
		buf.append("TMCSM[").append(getId()).append(':');
		buf.append(subscription.getDestination()).append(']');
		return buf.toString();
	}

}
