/*
 * Subscribes to a topic over multicast rather than through a broker consumer. A shared
 * JMSMulticastReceiveEntry calls onMessage, which applies the selector locally, clones client
 * messages and passes them to handleMessage. Synchronous receives wait in acquireMessage on the
 * executing lock, which messageAvailable and closeFacility notify. Consumer IDs come from a static
 * counter counting down from -1, so they are negative. Broker notices, admin messages and request
 * cancellation are no-ops, acknowledgement only removes messages locally, and failures go to an
 * optional MulticastSubscribeFailureListener.
 */
package jeus.jms.client.facility.consumer;

import java.util.concurrent.atomic.AtomicInteger;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;
import javax.jms.Topic;

import jeus.jms.client.facility.session.JeusSession;
import jeus.jms.common.comm.JMSMulticastReceiveEntry;
import jeus.jms.common.comm.MulticastMessageListener;
import jeus.jms.common.destination.JeusTopic;
import jeus.jms.common.message.ClientMessage;
import jeus.jms.common.message.MessageContainer;
import jeus.jms.common.message.admin.AdminMessage;
import jeus.jms.common.message.selector.MessageCheck;
import jeus.jms.common.util.AcknowledgeManager;
import jeus.jms.common.util.JMSExceptionFactory;
import jeus.jms.common.util.log.JeusMessage_JMS1;

public class JeusMulticastSubscriber extends JeusTopicSubscriber implements MulticastMessageListener {
	private final JMSMulticastReceiveEntry receiveEntry;
	/**
	 * Shared by all instances; decrementAndGet hands out -1, then -2, and so on.
	 */
	private static final AtomicInteger consumerIDGenerator = new AtomicInteger(0);
	/**
	 * Null until setFailureListener is called; every failure path checks for null first.
	 */
	private MulticastSubscribeFailureListener failureListener;
	/**
	 * No broker checks the selector of this subscriber: it checks the messages itself.
	 */
	private final MessageCheck messageCheck;
	
	public JeusMulticastSubscriber(Session session, Topic dest, String selector) throws JMSException {
		super(session, dest, selector, false, null);		
		// Built after super, so it reads the selector field as the base constructor left it.
		messageCheck = new MessageCheck(this.selector);
		consumerID = consumerIDGenerator.decrementAndGet();
		// The ID must be set before this call; registration here and the deregister in
		// closeFacility both use it.
		receiveEntry = JMSMulticastReceiveEntry.getEntry((JeusTopic) dest, consumerID, this);
	}

	protected void initialize() {
		ackManager = new MulticastAcknowledgeManager(session, this);
		status.setInitiated();		
	}

	/**
	 * Waits for a message from the multicast address as long as the timeout (0: without limit); a
	 * negative timeout takes only a buffered one. Returns null when none came or the subscriber closed.
	 */
	public ClientMessage acquireMessage(long timeout) throws JMSException {
		// Computed before locking; with a timeout of 0 it is never read.
		long end = System.currentTimeMillis() + timeout;
		synchronized (getExecutingLock()) {
			ClientMessage message = dequeueMessage();
			// Keeps waiting while there is no message, the timeout is not negative, time is left
			// (or the timeout is 0) and the subscriber is open. For example, timeout 500 woken
			// after 200 ms with nothing queued waits again for about 300 ms.
			for (long left = timeout; message == null && timeout >= 0 && (timeout == 0 || left > 0) && !status.isClosed();
					left = end - System.currentTimeMillis()) {
				try {
					getExecutingLock().wait(timeout == 0 ? 0 : left);
				} catch (InterruptedException e) {
					// Restores the interrupt flag and gives up with null rather than throwing.
					Thread.currentThread().interrupt();
					return null;
				}
				message = dequeueMessage();
			}
			return message;
		}
	}

	/**
	 * Wakes a receive that waits, before the delivery to a listener.
	 */
	protected void messageAvailable() {
		synchronized (getExecutingLock()) {
			getExecutingLock().notifyAll();
		}
		// Wakes waiters first, then lets the base class carry on with delivery.
		super.messageAvailable();
	}
	
	public void onMessage(MessageContainer message) {	
		// Client messages that fail the selector are dropped with no failure notice; other
		// containers skip the check.
		if (message instanceof ClientMessage && !messageCheck.isSelected((ClientMessage) message))
			return;
		try {
			// the receive entry hands one decoded message to every subscriber: each takes its own copy
			handleMessage(message instanceof ClientMessage ? (MessageContainer) ((ClientMessage) message).clone() : message);
		} catch (JMSException e) {
			if (logger.isLoggable(JeusMessage_JMS1._1128_LEVEL)) {
				logger.log(JeusMessage_JMS1._1128_LEVEL, JeusMessage_JMS1._1128, message, e);
			}
			if (failureListener != null) {
				// The failed container is cast to Message for the listener.
				failureListener.onFailed((Message) message, MulticastSubscribeFailureListener.Reason.FAILURE, e);
			}
		}
	}
	
	public void onFailed(JMSException e) {
		if (failureListener != null) {
			failureListener.onFailed(null, MulticastSubscribeFailureListener.Reason.FAILURE, e);
		}
	}
	
	public void onMissed(JMSException e) {
		if (failureListener != null) {
			// Reports a gap with no message, as MISSED.
			failureListener.onFailed(null, MulticastSubscribeFailureListener.Reason.MISSED, JMSExceptionFactory.createJMSException(e));
		}
	}
	
	protected void handleAdminMessage(AdminMessage packet) throws JMSException {
	}
	
	protected void cancelRequests() {
	}
	
	/**
	 * No consumer stands in the broker for this subscriber, so start, stop and delivery notices stay here.
	 */
	public void sendNotifyMessage(MessageContainer packet) throws JMSException {
	}
	
	protected int acquireConsumerID() throws JMSException {
		// Returns the counter's ID from the constructor.
		return consumerID;
	}

	public void closeFacility(boolean isSync) throws JMSException {
		// A second call returns at once.
		if (status.isClosed())
			return;
		
		// Deregisters before shutting the entry down, then drops queued messages.
		receiveEntry.deregister(consumerID);
		receiveEntry.shutdown();
		
		clearMessages();
		session.removedConsumer(consumerID);
		
		synchronized (getExecutingLock()) {
			// Closing and notifying under the lock makes any acquireMessage waiter see the closed
			// status and return what it dequeues, which is null after clearMessages.
			status.setClosed();
			getExecutingLock().notifyAll();
		}
	}

	public void setFailureListener(MulticastSubscribeFailureListener failureListener) {
		this.failureListener = failureListener;
	}
	
	private class MulticastAcknowledgeManager extends AcknowledgeManager {
		public MulticastAcknowledgeManager(JeusSession session, ClientMessageQueue source) {
			super(session.getFacilityID(), source);
		}
		/**
		 * Consuming only logs and calls removeConsumed.
		 */
		public void messageConsumed(int ackmode, ClientMessage message) throws JMSException {
			if (logger.isLoggable(JeusMessage_JMS1._1123_LEVEL)) {
				logger.log(JeusMessage_JMS1._1123_LEVEL, JeusMessage_JMS1._1123, message.getMessageID(), source, this, ackmode); 
			}
			removeConsumed(message);
		}

		public void handleRuntimeException(int ackmode, RuntimeException re, ClientMessage message) throws JMSException {
			if (logger.isLoggable(JeusMessage_JMS1._1125_LEVEL)) {
				logger.log(JeusMessage_JMS1._1125_LEVEL, JeusMessage_JMS1._1125, message, re);
			}
			// A runtime exception from delivery goes to the failure listener as FAILURE; the
			// message is still removed afterwards.
			if (failureListener != null) {
				failureListener.onFailed(message, MulticastSubscribeFailureListener.Reason.FAILURE, JMSExceptionFactory.createJMSException(re));
			}
			removeConsumed(message);
		}
		
		/**
		 * Always reports success.
		 */
		public boolean acknowledge(boolean mark) throws JMSException {
			// nothing to do
			return true;
		}

		public void recoverRemote() throws JMSException {
			// nothing to do
		}
	}
}
