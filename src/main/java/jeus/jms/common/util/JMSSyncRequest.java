package jeus.jms.common.util;

import javax.jms.JMSException;

import jeus.jms.common.message.MessageContainer;
import jeus.jms.common.message.MessageUtil;
import jeus.jms.common.message.admin.AdminMessage;

/**
 * A request whose sender blocks until the reply arrives. A failure arrives as a reply carrying
 * the exception. Once the waiter gives up, later replies are refused.
 */
public class JMSSyncRequest extends JMSRequest {
	private final int sequence;
	private MessageContainer result;
	private boolean done;
	private boolean cancelled;

	public JMSSyncRequest(MessageContainer request) {
		this(0, request);
	}

	public JMSSyncRequest(int sequence, MessageContainer request) {
		super(request);
		this.sequence = sequence;
	}

	public int getSequence() {
		return sequence;
	}

	@Override
	public synchronized boolean messageArrived(MessageContainer reply) {
		if (done || cancelled)
			return false;
		result = reply;
		done = true;
		notifyAll();
		return true;
	}

	/**
	 * Hands over a message that is already at hand.
	 */
	public boolean messageReady(MessageContainer message) {
		return messageArrived(message);
	}

	@Override
	public void messageFailed(MessageContainer mc, JMSException ex) {
		AdminMessage reply = MessageUtil.createAdminMessage(mc.getMetaHeader());
		reply.setException(ex);
		messageArrived(reply);
	}

	@Override
	public synchronized boolean isDone() {
		return done || cancelled;
	}

	/**
	 * Waits for the reply; 0 waits without limit. Returns null when the time runs out, and the
	 * request then refuses any later reply.
	 */
	public synchronized MessageContainer waitResult(long timeout) {
		long due = System.currentTimeMillis() + timeout;
		while (!done) {
			long remain = timeout == 0 ? 0 : due - System.currentTimeMillis();
			if (timeout != 0 && remain <= 0) {
				cancelled = true;
				return null;
			}
			try {
				wait(remain);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				cancelled = true;
				return null;
			}
		}
		return result;
	}

	public MessageContainer waitReply(long timeout) {
		return waitResult(timeout);
	}
}
