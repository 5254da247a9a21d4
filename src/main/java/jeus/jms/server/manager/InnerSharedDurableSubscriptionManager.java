package jeus.jms.server.manager;

import javax.jms.JMSException;

import jeus.jms.common.message.MessageID;
import jeus.jms.common.message.admin.SyncMessageRequestMessage;
import jeus.jms.server.JMSEngine;
import jeus.jms.server.cluster.facility.impl.JMSClusterManager;
import jeus.jms.server.message.SubscriptionEvent;
import jeus.jms.server.message.SubscriptionMessage;
import jeus.util.collection.queue.ExecutableQueue;
import jeus.util.pool.ScheduleTask;
import jeus.util.pool.ScheduledExecutor;

/**
 * Per-consumer manager inside a shared durable subscription. Recovered messages return to the
 * parent's queue, not this one.
 */
public class InnerSharedDurableSubscriptionManager extends TopicNonDurableSubscriptionManager {
	private SharedDurableSubscriptionManager manager;

	public InnerSharedDurableSubscriptionManager(long id, SharedDurableSubscriptionManager manager, String selector, boolean noLocal) throws JMSException {
		super(id, (TopicManager) manager.getDestinationManager(), selector, noLocal);
		this.manager = manager;
	}

	void onArrive(SubscriptionMessage message) {
		message.decreaseReference();
		super.onArrive(message);
	}

	public void syncRequest(SyncMessageRequestMessage message) {
		TopicManager topicManager = (TopicManager) this.subscription.getDestinationManager();
		SubscriptionSyncMessageRequest request = new SubscriptionSyncMessageRequest(this.msgQueue, message);

		// Nothing is done once the topic manager is closed.
		if (topicManager.closed.get())
			return;

		SubscriptionMessage dispatchedMesage = this.msgQueue.handleSyncRequest(request);
		if (dispatchedMesage == null) {
			try {
				// A non-waiting request is registered only for this call. The finally block
				// removes it even if the parent throws.
				if (!request.isWait())
					this.msgQueue.addSyncRequest(request);
				// The parent is not asked while consumption is suspended.
				if (!topicManager.isConsumptionSuspended()) {
					SubscriptionMessage latelyDispatchedMessage = this.manager
							.handleSyncRequest(new SharedSubscriptionSyncMessageRequest(this, request));
					if (latelyDispatchedMessage == null) {
						// Asks the cluster for messages only when the parent also had none and the
						// cluster manager is initialized. The request's timeout is passed along.
						if(JMSClusterManager.isInitialized())
							JMSEngine.getJMSClusterManager().getTransmitProtocol().scheduleDemand(
									this.manager.getClusterTargetInfo(), request.getTimeout());
					}
				}
			} finally {
				if (!request.isWait())
					this.msgQueue.removeSyncRequest(request);
			}
		}
	}

	public void consumerClosed() {
		resetMessageConsumer();
		manager.removeSubscriptionManager(getId());
	}

	public void recoverImmediately(MessageID messageID) {
		// An ID that is not awaiting acknowledgement returns null and is ignored.
		final SubscriptionMessage message = msgQueue.removeAcknowledge(messageID);
		if (message != null) {
			// Expired messages raise EXPIRED instead of being redelivered. Parent execution
			// restarts either way.
			if (message.isExpired()) {
				message.onSubscriptionEvent(SubscriptionEvent.EXPIRED);
			} else {
				message.getSubscriptionStatus().setCurrent((short) 1);
				message.setJMSRedelivered(true);
				manager.msgQueue.recover(message);
			}
			manager.msgQueue.startExecution();
		}
	}

	public void recoverWithDelay(MessageID messageID, long redeliveryDelay) {
		final SubscriptionMessage message = msgQueue.removeAcknowledge(messageID);
		// Removed from the acknowledge list now. Expiry is checked only when the task runs,
		// redeliveryDelay ms later.
		if (message != null) {
			ScheduleTask task = new ScheduleTask() {
				public void run() {
					if (message.isExpired()) {
						message.onSubscriptionEvent(SubscriptionEvent.EXPIRED);
					} else {
						message.getSubscriptionStatus().setCurrent((short) 1);
						message.setJMSRedelivered(true);
						manager.msgQueue.dispatchMessage(message, ExecutableQueue.EnqueueReason.RECOVER);
					}
				}
			};
			ScheduledExecutor.getInstance().schedule(task, redeliveryDelay);
		}
	}

	String createName() {
		StringBuilder buf = new StringBuilder(32);
		buf.append("ISDSM[");
		buf.append(getId()).append(':');
		buf.append(subscription.getDestination()).append(subscription.isNoLocal() ? ":NC" + connectionID : "").append(':');
		buf.append("TM=").append(manager).append(']');
		// "---" marks a manager with no consumer attached. The NC part appears only for noLocal
		// subscriptions.
		buf.append('[').append(this.consumer == null ? "---" : this.consumer.toString()).append(']');
		return buf.toString();
	}
}
