package jeus.jms.server.cluster.facility.impl;

import java.util.HashSet;
import java.util.Set;

import javax.jms.JMSException;

import jeus.jms.common.message.MessageContainer;
import jeus.jms.common.util.MessageHandler;

/**
 * Collects the replies to one message sent to several servers. A send that failed counts as
 * answered without a reply.
 */
public class MultiSyncAggregator implements MessageHandler {
	private final int expected;
	private final Set<MessageContainer> aggregated = new HashSet<MessageContainer>();
	private int failed;

	public MultiSyncAggregator(int expected) {
		this.expected = expected;
	}

	@Override
	public synchronized void handleMessage(MessageContainer reply) throws JMSException {
		aggregated.add(reply);
		notifyAll();
	}

	@Override
	public synchronized void handleException(MessageContainer message, JMSException e) {
		failed++;
		notifyAll();
	}

	/**
	 * Waits until every server has answered or failed, or the timeout has passed.
	 */
	public synchronized void waitReply(long timeout) {
		long due = System.currentTimeMillis() + timeout;
		long left = timeout;
		while (aggregated.size() + failed < expected && left > 0) {
			try {
				wait(left);
			} catch (InterruptedException e) {
				return;
			}
			left = due - System.currentTimeMillis();
		}
	}

	/**
	 * @return true if some server has not replied
	 */
	public synchronized boolean replyMissed() {
		return aggregated.size() < expected;
	}

	public synchronized Set<MessageContainer> getAggregated() {
		return new HashSet<MessageContainer>(aggregated);
	}
}
