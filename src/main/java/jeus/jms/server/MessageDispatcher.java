/*
 * Tracks whether a consumer is closed and whether it receives messages asynchronously, and
 * forwards dispatch, acknowledgement and redelivery work to its SubscriptionManager. Subclasses
 * supply sendData, which both dispatch and sendReply use to deliver packets. The async flag is
 * mirrored into the optional SubscriptionGroupManager listener through paired addAsyncConsumer and
 * removeAsyncConsumer calls, leaving async mode through a sync request, an async request with a
 * false flag, or shutdown.
 */
package jeus.jms.server;

import java.util.ListIterator;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.jms.JMSException;

import jeus.jms.common.message.MessageContainer;
import jeus.jms.common.message.MessageID;
import jeus.jms.common.message.admin.AdminMessage;
import jeus.jms.common.message.admin.MultipleMessageHandleEvent;
import jeus.jms.common.message.admin.SingleMessageHandleEvent;
import jeus.jms.common.message.admin.SyncMessageRequestMessage;
import jeus.jms.common.util.log.JeusMessage_JMS5;
import jeus.jms.common.util.log.LogUtils;
import jeus.jms.server.manager.SubscriptionGroupManager;
import jeus.jms.server.manager.SubscriptionManager;
import jeus.jms.server.message.ServerMessage;
import jeus.util.logging.JeusLogger;

public abstract class MessageDispatcher {
	protected final SubscriptionManager manager;
	private final AtomicBoolean closed;
	private final AtomicBoolean async;
	private SubscriptionGroupManager listener;
	protected static final JeusLogger logger = LogUtils.getLogger(MessageDispatcher.class);

	public MessageDispatcher(SubscriptionManager manager) {
		this.manager = manager;
		this.closed = new AtomicBoolean(false);
		this.async = new AtomicBoolean(false);
	}

	protected void syncRequest(AdminMessage request) {
		manager.syncRequest((SyncMessageRequestMessage) request);
		// compareAndSet lets only the first sync request after async mode decrement the listener;
		// later ones find the flag already false.
		if (async.compareAndSet(true, false) && listener != null) {
			this.listener.removeAsyncConsumer();
		}
	}

	protected void asyncRequest(AdminMessage request) {
		// An async request while already async returns early so the listener's count is not raised
		// twice.
		if (async.get() && request.getBooleanFlag())
			return;
		// Example: async false and flag true gives wasAsync false, so the listener gains an async
		// consumer and the manager is asked to dispatch; async true and flag false removes it;
		// flag false while not async changes nothing.
		boolean wasAsync = async.getAndSet(request.getBooleanFlag());
		if (listener != null) {
			if (async.get()) {
				this.listener.addAsyncConsumer();
			} else if (wasAsync) {
				this.listener.removeAsyncConsumer();
			}
		}
		if (async.get()) {
			manager.asyncRequest();
		}
	}

	protected void startConsumer(boolean recover) {
		// With recover true this does nothing, since resumeDispatch(true) dispatches on its own.
		if (!recover) {
			this.resumeDispatch(false);
			this.executeDispatch();
		}
	}

	protected void stopConsumer() {
		this.suspendDispatch();
		manager.cancelSyncRequests();
	}

	protected void prepareShutdown() {
		this.stopConsumer();
		// stopConsumer runs on every call, but the listener update and consumerClosed happen only
		// on the first, because only one caller wins the compareAndSet.
		if (!closed.compareAndSet(false, true))
			return;
		if (async.get() && listener != null) {
			listener.removeAsyncConsumer();
		}
		manager.consumerClosed();
	}

	void executeDispatch() {
		if (this.isAsyncDispatchable()) {
			manager.executeDispatch();
		}
	}

	protected void resumeDispatch(boolean recover) {
		manager.setSuspend(false);
		if (recover) {
			this.executeDispatch();
		}
	}

	protected void suspendDispatch() {
		manager.setSuspend(true);
	}

	protected void sendReply(MessageContainer message) throws JMSException {
		// Clearing the request flag marks the packet as a reply before it is sent.
		message.setRequestFlag(false);
		this.sendData(message);
	}

	abstract void sendData(MessageContainer packet) throws JMSException;

	public boolean dispatch(ServerMessage message) throws JMSException {
		// A closed dispatcher refuses messages and returns false without sending anything.
		if (this.closed.get())
			return false;
		if (LogUtils.isLoggable(logger, JeusMessage_JMS5._6851_LEVEL)) {
			LogUtils.log(logger, JeusMessage_JMS5._6851_LEVEL, JeusMessage_JMS5._6851, new Object[] { message, this });
		}
		this.sendData(message);
		return true;
	}

	public boolean isAsyncDispatchable() {
		return !this.closed.get() && async.get();
	}

	public boolean isClosed() {
		return closed.get();
	}

	public SubscriptionManager getSubscriptionManager() {
		return manager;
	}

	protected void poisonedMessage(SingleMessageHandleEvent event) {
		manager.poisonedMessage(event.getMessageID());
	}

	protected void poisonedMessage(MultipleMessageHandleEvent event) {
		ListIterator it = event.getInverseMessageIterator();
		// The inverse iterator is walked with previous() until hasPrevious is false.
		while (it.hasPrevious()) {
			MessageID messageID = (MessageID) it.previous();
			manager.poisonedMessage(messageID);
		}
	}

	protected void returnBack(MultipleMessageHandleEvent message) {
		ListIterator it = message.getInverseMessageIterator();
		while (it.hasPrevious()) {
			MessageID messageID = (MessageID) it.previous();
			manager.returnBack(messageID);
		}
	}

	protected void returnBack(SingleMessageHandleEvent message) {
		MessageID messageID = message.getMessageID();
		manager.returnBack(messageID);
	}

	protected void acknowledge(MessageID messageID) {
		manager.acknowledge(messageID);
	}

	protected void recover(MessageID messageID) {
		manager.recover(messageID);
	}

	public void setListener(SubscriptionGroupManager listener) {
		this.listener = listener;
	}
}
