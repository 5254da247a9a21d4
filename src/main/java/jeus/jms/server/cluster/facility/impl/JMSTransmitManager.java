/*
 * Moves the messages of a cluster target (a queue, a topic, or a durable or shared subscription)
 * between brokers through a request, reply and confirm exchange. The sending side starts a batch
 * in startTransmit or, when another broker asks for messages, in handleDemand. The receiving side
 * stores the batch in handleTransmitRequest and resends its reply on a timer until
 * handleTransmitConfirm ends the exchange. Each handler finds the local transmitter or receiver
 * from the target's type and key. Reply resends and demand polls share one task slot per target
 * key, and lastReceivedBrokers lets demand go straight back to the broker that last delivered.
 */
package jeus.jms.server.cluster.facility.impl;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.jms.JMSException;

import jeus.jms.common.message.MessageContainer;
import jeus.jms.common.message.MessageID;
import jeus.jms.common.message.admin.AdminMessage;
import jeus.jms.common.util.SerialExecutor;
import jeus.jms.common.util.log.JeusMessage_JMSCluster;
import jeus.jms.common.util.log.LogUtils;
import jeus.jms.extension.ordering.VectorClock;
import jeus.jms.server.availability.AvailabilityEntry;
import jeus.jms.server.availability.message.MessageWrapper;
import jeus.jms.server.cluster.JMSClusterProperties;
import jeus.jms.server.cluster.config.ClusterTargetInfo;
import jeus.jms.server.cluster.facility.MessageReceiver;
import jeus.jms.server.cluster.facility.MessageTransmitter;
import jeus.jms.server.cluster.facility.TransmissionUtil;
import jeus.jms.server.cluster.facility.TransmitProtocol;
import jeus.jms.server.cluster.facility.message.BrowseQueueOnClusterMessage;
import jeus.jms.server.cluster.facility.message.ClusterTargetMessage;
import jeus.jms.server.cluster.facility.message.ClusterTargetStatusQueryMessage;
import jeus.jms.server.cluster.facility.message.ReplyMessage;
import jeus.jms.server.cluster.facility.message.BrowseMessageOnClusterMessage;
import jeus.jms.server.cluster.facility.message.TransmitAsyncMessage;
import jeus.jms.server.cluster.facility.message.TransmitConfirmMessage;
import jeus.jms.server.cluster.facility.message.TransmitDemandMessage;
import jeus.jms.server.cluster.facility.message.TransmitReplyMessage;
import jeus.jms.server.cluster.facility.message.TransmitRequestMessage;
import jeus.jms.server.cluster.facility.policy.DemandPolicy;
import jeus.jms.server.JMSEngine;
import jeus.jms.server.manager.DestinationManager;
import jeus.jms.server.manager.DestinationUtil;
import jeus.jms.server.manager.QueueManager;
import jeus.jms.server.manager.SubscriptionUtil;
import jeus.jms.server.manager.ThreadExecuteManager;
import jeus.jms.server.manager.TopicDurableSubscriptionManager;
import jeus.jms.server.manager.TopicManager;
import jeus.jms.server.manager.TopicSubscriptionManager;
import jeus.jms.server.message.ServerMessage;
import jeus.jms.server.util.queuebrowser.QueueBrowserView;
import jeus.util.pool.ScheduleTask;
import jeus.util.pool.ScheduledExecutor;
import jeus.util.logging.JeusLogger;

public class JMSTransmitManager implements TransmitProtocol{
	private static final JeusLogger logger = 
			LogUtils.getLogger(JMSTransmitManager.class);
	/**
	 * Resolve tasks queued by the register methods and held until executePendingResolveTasks
	 * passes them on; every access locks the list itself, because LinkedList is not thread-safe.
	 */
	private final List<ResolveTask> pendingResolveTasks =
			new LinkedList<ResolveTask>();
	/**
	 * One scheduled task per target key, either the repeating reply resend from
	 * handleTransmitRequest or the demand poll from scheduleDemand. A new put cancels the task it
	 * replaces, and cancelTask removes whichever kind is held.
	 */
	private final Map<String, ScheduleTask> tasks =
			new ConcurrentHashMap<String, ScheduleTask>();
	/**
	 * Target key mapped to the broker whose transmit was last confirmed here, so demand can skip
	 * the status broadcast; the demand task removes the entry after each successful run.
	 */
	private final Map<String, String> lastReceivedBrokers =
			new ConcurrentHashMap<String, String>();
	/**
	 * Per-key flag that is true while a demand poll is scheduled; scheduleDemand only sets it from
	 * false and cancelDemand only clears it from true, so each switch happens once.
	 */
	private final Map<String, AtomicBoolean> demandLock =
			new ConcurrentHashMap<String, AtomicBoolean>();

	private JMSClusterManager getProvider() {
		return JMSClusterManager.getInstance();
	}

	private AvailabilityEntry getEntry() {
		return getProvider().getEntry();
	}

	private DemandPolicy getDemandPolicy() {
		return getProvider().getDemandPolicy();
	}

	private SerialExecutor getSerialExecutor() {
		return ThreadExecuteManager.getInternalSerialExecutor();
	}

	/**
	 * Returns true once the request is sent, and false when no transmitter resolves, the batch is
	 * empty or the send fails. The outcome arrives later through handleTransmitReply.
	 */
	public boolean startTransmit(String brokerName, ClusterTargetInfo target, List<ServerMessage> messages) {
		MessageTransmitter transmitter = null;

		switch (target.getType()) {
		case QUEUE:
			try {
				// A JMSException from the lookup leaves transmitter null, so the method returns
				// false instead of throwing.
				transmitter = ((QueueManager) DestinationUtil.getDestinationManager(target.getTargetKey())).getTransmitBroker();
			} catch (JMSException e) {}
			break;
		case SHARED_SUBSCRIPTION:
		case SHARED_DURABLE_SUBSCRIPTION:
			transmitter = TransmissionUtil.getTransmitBroker(target.getTargetKey());
			break;
		case DURABLE_SUBSCRIPTION:
			transmitter = getTransmitBroker(getDurableSubscriptionManager(target));
			break;
		// For a topic, the transmitter is the transmit broker of the durable subscription whose
		// client ID is the peer broker name and whose name is the prefix plus the topic name.
		case TOPIC:
			transmitter = getTransmitBroker(SubscriptionUtil.getDurableSubscriptionManager(brokerName, JMSClusterProperties.DISTRIBUTED_TOPIC_SUBSCRIPTION_DURABLE_NAME_PREFIX + target.getTargetKey()));
			break;
		default:
			break;
		}

		if (transmitter == null)
			return false;
		// Checked before prepareTransmit, so an empty batch leaves the transmitter's state
		// untouched.
		if (messages.size() == 0)
			return false;

		// Marks the batch as in flight before sending; if the send fails, recoverTransmit undoes
		// this with the same IDs.
		transmitter.prepareTransmit(messages);
		List<MessageID> messageIDs = new LinkedList<MessageID>();
		for (ServerMessage message : messages) {
			messageIDs.add(message.getMessageID());
		}
		if (LogUtils.isLoggable(logger, JeusMessage_JMSCluster._4001_LEVEL)) {
			LogUtils.log(logger, JeusMessage_JMSCluster._4001_LEVEL, JeusMessage_JMSCluster._4001, new Object[] { messageIDs, brokerName, target });
		}

		try {
			getEntry().sendRequestMessage(MessageWrapper.wrapForServer(new TransmitRequestMessage(target, messages), brokerName));
		} catch (JMSException e) {
			transmitter.recoverTransmit(messageIDs);
			return false;
		}

		return true;
	}

	/**
	 * Runs on the receiving broker. A reply is sent even when no receiver resolves or
	 * handleTransmit throws, carrying false, so the sender can still complete its batch.
	 */
	public void handleTransmitRequest(final String brokerName, final ClusterTargetInfo target, Map<ServerMessage, VectorClock> datas) {
		boolean result = false;
		MessageReceiver receiver = getMessageReceiver(target);

		if (receiver != null) {
			if (LogUtils.isLoggable(logger, JeusMessage_JMSCluster._4002_LEVEL)) {
				LogUtils.log(logger, JeusMessage_JMSCluster._4002_LEVEL, JeusMessage_JMSCluster._4002, target.toString());
			}

			for (Map.Entry<ServerMessage, VectorClock> entry : datas.entrySet()) {
				// Attaches each message's vector clock before storing, so the receiver gets the
				// ordering clock together with the message.
				entry.getKey().setGlobalOrderClock(entry.getValue());
			}

			try {
				receiver.handleTransmit(new LinkedList<ServerMessage>(datas.keySet()));
				result = true;
			} catch (JMSException e) {
				// receiving failed
			}
		}

		List<MessageID> messageIDs = new LinkedList<MessageID>();
		for (ServerMessage message : datas.keySet()) {
			messageIDs.add(message.getMessageID());
		}
		final TransmitReplyMessage reply = new TransmitReplyMessage(target, messageIDs, result);

		ScheduleTask task = new ScheduleTask() {
			public void run() {
				try {
					getEntry().sendRequestMessage(MessageWrapper.wrapForServer(reply, brokerName));
				} catch (JMSException e) {
					if (LogUtils.isLoggable(logger, JeusMessage_JMSCluster._3003_LEVEL)) {
						LogUtils.log(logger, JeusMessage_JMSCluster._3003_LEVEL, JeusMessage_JMSCluster._3003, reply);
					}
				}
			}
		};
		// Sent once right away, then again every CONFIRM_TIMEOUT until a successful confirm or a
		// replacing task for the key cancels it. If the first reply is lost, the sender still gets
		// one a period later.
		task.run();
		ScheduledExecutor.getInstance().scheduleAtFixedRate(task, JMSClusterProperties.CONFIRM_TIMEOUT, JMSClusterProperties.CONFIRM_TIMEOUT);

		// Replacing the key's task cancels the old one, which may be an earlier reply resend or a
		// demand poll for the same target.
		ScheduleTask old = tasks.put(target.getTargetKey(), task);
		if (old != null)
			old.cancel();
	}

	/**
	 * Runs on the sending broker. The peer's success flag goes to completeTransmit, while the
	 * confirm returned only says whether a transmitter was found here.
	 */
	public AdminMessage handleTransmitReply(String brokerName, ClusterTargetInfo target, List<MessageID> messages, boolean success) {
		MessageTransmitter transmitter = null;

		try {
			switch (target.getType()) {
			case QUEUE:
				transmitter = ((QueueManager) DestinationUtil.getDestinationManager(target.getTargetKey())).getTransmitBroker();
				break;
			case SHARED_SUBSCRIPTION:
			case SHARED_DURABLE_SUBSCRIPTION:
				transmitter = TransmissionUtil.getTransmitBroker(target.getTargetKey());
				break;
			case DURABLE_SUBSCRIPTION:
				transmitter = getTransmitBroker(getDurableSubscriptionManager(target));
				break;
			case TOPIC:
				TopicManager topicManager = (TopicManager) DestinationUtil.getDestinationManager(target.getTargetKey());
				// Unlike startTransmit, the per-peer subscription comes from the topic manager. A
				// JMSException from the lookup is caught below and leaves transmitter null.
				transmitter = getTransmitBroker(topicManager.getDistributedTopicSubscriptionManager(brokerName));
				break;
			default:
				break;
			}
		} catch (JMSException e) {
		}

		if (transmitter != null) {
			if (LogUtils.isLoggable(logger, JeusMessage_JMSCluster._4003_LEVEL)) {
				LogUtils.log(logger, JeusMessage_JMSCluster._4003_LEVEL, JeusMessage_JMSCluster._4003, target.toString());
			}
			transmitter.completeTransmit(messages, success);
		}

		return new TransmitConfirmMessage(target, messages, transmitter != null);
	}

	/**
	 * Runs back on the receiving broker. On success it confirms the messages, records the sender
	 * as this target's source for later demands and stops the reply resend. On failure it cancels
	 * the received messages and leaves the resend running.
	 */
	public void handleTransmitConfirm(String brokerName, ClusterTargetInfo target, List<MessageID> messages, boolean success) {
		MessageReceiver receiver = getMessageReceiver(target);

		if(receiver ==null){
			return;
		}

		if (LogUtils.isLoggable(logger, JeusMessage_JMSCluster._4004_LEVEL)) {
			LogUtils.log(logger, JeusMessage_JMSCluster._4004_LEVEL, JeusMessage_JMSCluster._4004, target.toString());
		}

		if (success) {
			receiver.transmitConfirm(messages);
			this.lastReceivedBrokers.put(target.getTargetKey(), brokerName);
			// cancelTask removes by key, so this also stops a demand poll scheduled for the
			// target.
			cancelTask(target);
		} else
			receiver.cancelTransmit(messages);
	}

	/**
	 * Sends the demand to the last broker that delivered to this target. Without one, it
	 * broadcasts a status query that waits up to STATUS_QUERY_TIMEOUT, and DemandPolicy picks a
	 * broker from the replies. With no replies it returns without sending.
	 */
	public void demand(ClusterTargetInfo target, final long timeout) throws JMSException {
		String whereToDemand = this.lastReceivedBrokers.get(target.getTargetKey());

		if (whereToDemand == null) {
			ClusterTargetMessage transmitMessage = new ClusterTargetStatusQueryMessage(target);
			Collection<MessageContainer> results =
					getEntry().broadcastClusterAndWaitAsyncRequest(transmitMessage, JMSClusterProperties.STATUS_QUERY_TIMEOUT).getAggregated();
			if (results == null || results.size() == 0)
				return;
			Collection<ReplyMessage> replies = new LinkedList<ReplyMessage>();
			for(MessageContainer message : results)
				replies.add((ReplyMessage) message);
			whereToDemand = getDemandPolicy().getBroker(replies);
		}
		// The timeout travels to the peer, where handleDemand passes it to retrieveMessage.
		TransmitDemandMessage demandMessage = new TransmitDemandMessage(target,timeout);
		getEntry().sendRequestMessage(MessageWrapper.wrapForServer(demandMessage, whereToDemand));
	}

	/**
	 * Runs on the broker asked to supply messages. It answers with the same request message
	 * startTransmit sends, so the rest of the exchange is identical; topic targets are ignored.
	 */
	public void handleDemand(String brokerName, ClusterTargetInfo target, long timeout) {
		MessageTransmitter transmitter = null;

		switch (target.getType()) {
		case QUEUE:
			try {
				transmitter = ((QueueManager) DestinationUtil.getDestinationManager(target.getTargetKey())).getTransmitBroker();
			} catch (JMSException e) {}
			break;
		case SHARED_SUBSCRIPTION:
		case SHARED_DURABLE_SUBSCRIPTION:
			transmitter = TransmissionUtil.getTransmitBroker(target.getTargetKey());
			break;
		case DURABLE_SUBSCRIPTION:
			transmitter = getTransmitBroker(getDurableSubscriptionManager(target));
			break;
		case TOPIC:
			return;
		default:
			break;
		}

		if (transmitter == null)
			return;

		List<ServerMessage> messages = transmitter.retrieveMessage(brokerName,target,timeout);
		// An empty result sends nothing; the demanding broker's poll asks again on its next
		// period.
		if (messages.size() == 0)
			return;

		transmitter.prepareTransmit(messages);

		List<MessageID> messageIDs = new LinkedList<MessageID>();
		for (ServerMessage message : messages) {
			messageIDs.add(message.getMessageID());
		}
		if (LogUtils.isLoggable(logger, JeusMessage_JMSCluster._4001_LEVEL)) {
			LogUtils.log(logger, JeusMessage_JMSCluster._4001_LEVEL, JeusMessage_JMSCluster._4001, new Object[] { messageIDs, brokerName, target });
		}

		try {
			getEntry().sendRequestMessage(MessageWrapper.wrapForServer(new TransmitRequestMessage(target, messages), brokerName));
		} catch (JMSException e) {
			transmitter.recoverTransmit(messageIDs);
		}
	}

	/**
	 * Only the caller that flips the flag from true to false cancels the task. A repeated cancel,
	 * or one for a key with no demand, does nothing, and the cleared flag lets scheduleDemand
	 * start again.
	 */
	public void cancelDemand(MessageReceiver receiver) {
		ClusterTargetInfo target = receiver.getClusterTargetInfo();

		AtomicBoolean lock = demandLock.get(target.getTargetKey());
		if (lock != null && lock.compareAndSet(true, false)) {
			cancelTask(target);
		}
	}

	/**
	 * Answers with this broker's name and the target's local message count, plus the consumer
	 * count for a queue or topic.
	 */
	public AdminMessage handleClusterTargetStatusQuery(String brokerName, ClusterTargetInfo target) {
		ReplyMessage reply = new ReplyMessage(target);
		reply.setBrokerName(JMSEngine.getJMSEngine().getBrokerName());

		if (LogUtils.isLoggable(logger, JeusMessage_JMSCluster._4005_LEVEL)) {
			LogUtils.log(logger, JeusMessage_JMSCluster._4005_LEVEL, JeusMessage_JMSCluster._4005, target);
		}

		switch (target.getType()) {
		case QUEUE:
		case TOPIC:
			try {
				DestinationManager manager = DestinationUtil.getDestinationManager(target.getTargetKey());
				reply.setMessageCount(manager.getRemainingMessages());
				reply.setConsumerCount(manager.getJMSConsumers().size());
			} catch (JMSException e) {
				// After a lookup failure the trace is printed and the reply is still returned,
				// without counts.
				e.printStackTrace();
			}
			break;
		case SHARED_SUBSCRIPTION:
		case SHARED_DURABLE_SUBSCRIPTION:
			// Cast to reach the broker's manager field, which supplies the count.
			SubscriptionTransmitBroker<?> sharedBroker = (SubscriptionTransmitBroker<?>) TransmissionUtil.getTransmitBroker(target.getTargetKey());
			if (sharedBroker != null) {
				reply.setMessageCount(sharedBroker.manager.getMessageNumber());
			}
			break;
		case DURABLE_SUBSCRIPTION:
			TopicDurableSubscriptionManager subscriptionManager = getDurableSubscriptionManager(target);
			if (subscriptionManager != null) {
				reply.setMessageCount(subscriptionManager.getMessageNumber());
			}
			break;
		default:
			break;
		}

		return reply;
	}

	/**
	 * Returns, as a successful reply, the IDs that checkTransmit gives for the listed messages, or
	 * null when no receiver resolves for the target.
	 */
	public AdminMessage handleTransmitAskReply(String brokerName, ClusterTargetInfo target, List<MessageID> messages) {
		MessageReceiver receiver = null;
		switch (target.getType()) {
		case QUEUE:
		case TOPIC:
			try {
				receiver = DestinationUtil.getDestinationManager(target.getTargetKey()).getTransmitBroker();
			} catch (JMSException e) {}
			break;
		case SHARED_SUBSCRIPTION:
		case SHARED_DURABLE_SUBSCRIPTION:
			receiver = TransmissionUtil.getTransmitBroker(target.getTargetKey());
			break;
		case DURABLE_SUBSCRIPTION:
			receiver = getTransmitBroker(getDurableSubscriptionManager(target));
			break;
		default:
			break;
		}

		if (receiver == null)
			return null;

		if (LogUtils.isLoggable(logger, JeusMessage_JMSCluster._4006_LEVEL)) {
			LogUtils.log(logger, JeusMessage_JMSCluster._4006_LEVEL, JeusMessage_JMSCluster._4006, target);
		}

		List<MessageID> checked = receiver.checkTransmit(messages);
		// The checked IDs are copied into a new list before going into the reply.
		List<MessageID> messageIDs = new LinkedList<MessageID>();
		for (MessageID messageID : checked) {
			messageIDs.add(messageID);
		}

		return new TransmitReplyMessage(target, messageIDs, true);
	}

	public AdminMessage handleRequestBrowseMessage(String brokerName, ClusterTargetInfo target, String selector,
			String messageID) {
		BrowseMessageOnClusterMessage reply = new BrowseMessageOnClusterMessage(target, selector, messageID);

		// Only queues can be browsed; any other target type returns null.
		if (target.getType() != ClusterTargetInfo.Type.QUEUE){
			return null;
		}

		if (logger.isLoggable(JeusMessage_JMSCluster._4007_LEVEL)){
			logger.log(JeusMessage_JMSCluster._4007_LEVEL, JeusMessage_JMSCluster._4007,messageID,selector,target);
		}

		try {
			// Builds the browse view for the selector over the local queue manager and fetches one
			// message by ID. A JMSException goes back inside the reply instead of being thrown.
			QueueBrowserView view = QueueBrowserView.getQueueBrowserView(selector,DestinationUtil.getLocalQueueManager(target.getTargetKey()));
			reply.setMessage(view.getMessage(messageID));
		} catch (JMSException e) {
			reply.setException(e);
		}

		return reply;
	}

	/**
	 * Returns the local browse list for the selector, tagged with this broker's name. On
	 * JMSException the reply carries the exception and no broker name, because setBrokerName comes
	 * after the calls that can fail.
	 */
	public AdminMessage handleBrowseQueue(String brokerName, ClusterTargetInfo target, String selector) {
		BrowseQueueOnClusterMessage reply = new BrowseQueueOnClusterMessage(target, selector);

		if (target.getType() != ClusterTargetInfo.Type.QUEUE){
			return null;
		}

		try {
			QueueManager queueManager = DestinationUtil.getLocalQueueManager(target.getTargetKey());

			if (logger.isLoggable(JeusMessage_JMSCluster._4008_LEVEL)){
				logger.log(JeusMessage_JMSCluster._4008_LEVEL, JeusMessage_JMSCluster._4008,target.getTargetKey(),brokerName);
			}

			QueueBrowserView view = QueueBrowserView.getQueueBrowserView(selector,queueManager);
			List<String> localBrowsedMessageList = view.getLocalBrowsedList();
			reply.addMessages(localBrowsedMessageList);
			reply.setBrokerName(JMSEngine.getJMSEngine().getBrokerName());
		} catch (JMSException e) {
			reply.setException(e);
		}

		return reply;
	}

	/**
	 * Queues a task that settles messages received here but not yet confirmed; nothing runs until
	 * executePendingResolveTasks.
	 */
	public void registerPendingReceived(MessageReceiver receiver) {
		synchronized (pendingResolveTasks) {
			pendingResolveTasks.add(new ResolveReceivedMessageTask(receiver));
		}
	}
	
	/**
	 * Queues the matching task for messages this broker sent but has not seen settled.
	 */
	public void registerPendingTransmitted(MessageTransmitter transmitter) {
		synchronized (pendingResolveTasks) {
			pendingResolveTasks.add(new ResolveTransmittedMessageTask(transmitter));
		}
	}

	/**
	 * Dispatches and clears under the same lock that registration takes. A task registered
	 * concurrently is therefore either run in this pass or kept for the next.
	 */
	public void executePendingResolveTasks() {
		synchronized (pendingResolveTasks) {
			for (ResolveTask task : pendingResolveTasks) {
				this.getSerialExecutor().execute(task);
			}
			pendingResolveTasks.clear();
		}
	}

	/**
	 * Starts a repeating pull for the target unless a demand poll is already running for its key.
	 */
	public void scheduleDemand(final ClusterTargetInfo target, final long timeout) {
		// Calling putIfAbsent and then get keeps one flag per key even when callers race; only the
		// caller whose compareAndSet wins goes on to schedule.
		demandLock.putIfAbsent(target.getTargetKey(), new AtomicBoolean(false));
		if (!demandLock.get(target.getTargetKey()).compareAndSet(false, true))
			return;

		// Zero becomes 30000, any negative value becomes 2000, and anything else is kept; for
		// example, -1 gives 2000 and 5000 stays 5000. The same value is sent to the peer as the
		// demand timeout.
		final long timeToWait = timeout == 0 ? 30000 : (timeout < 0 ? 2000 : timeout);

		ScheduleTask task = new ScheduleTask() {
			public void run() {
				try {
					demand(target, timeToWait);
					// Forgetting the source makes the next run broadcast a status query and
					// possibly choose another broker. If demand throws, the entry is kept and the
					// error is only logged.
					lastReceivedBrokers.remove(target.getTargetKey());
				} catch (JMSException e) {
					if (LogUtils.isLoggable(logger, JeusMessage_JMSCluster._3001_LEVEL)) {
						LogUtils.log(logger, JeusMessage_JMSCluster._3001_LEVEL, JeusMessage_JMSCluster._3001, e);
					}
				}
			}
		};
		// The first run is immediate, then one every timeToWait until cancelDemand, a successful
		// confirm or a replacing task for the key cancels it.
		ScheduledExecutor.getInstance().scheduleAtFixedRate(task, 0, timeToWait);
		
		ScheduleTask old = tasks.put(target.getTargetKey(), task);
		if (old != null) {
			old.cancel();
		}
	}

	private void cancelTask(ClusterTargetInfo target) {
		ScheduleTask task = tasks.remove(target.getTargetKey());
		if (task != null) {
			task.cancel();
		}
	}
	
	/**
	 * Runs every held task once on the calling thread, so pending replies are resent and pending
	 * demands are issued without waiting for their next period.
	 */
	public void refreshTask() {
		for(ScheduleTask task : tasks.values()){
			task.run();
		}
	}
	
	/**
	 * Unlike the transmitter lookups, queue and topic both use the destination's own transmit
	 * broker here. Types not in the switch, or a JMSException, give null, which callers treat as
	 * no receiver.
	 */
	private MessageReceiver getMessageReceiver(ClusterTargetInfo target){
		MessageReceiver receiver = null;
		switch (target.getType()) {
		case QUEUE:
		case TOPIC:
			try {
				receiver = DestinationUtil.getDestinationManager(target.getTargetKey()).getTransmitBroker();
			} catch (JMSException e) {}
			break;
		case SHARED_SUBSCRIPTION:
		case SHARED_DURABLE_SUBSCRIPTION:
			receiver = TransmissionUtil.getTransmitBroker(target.getTargetKey());
			break;
		case DURABLE_SUBSCRIPTION:
			receiver = getTransmitBroker(getDurableSubscriptionManager(target));
			break;
		}
		return receiver;
	}

	private static SubscriptionTransmitBroker getTransmitBroker(TopicSubscriptionManager manager) {
		// Accepts a null manager, so a missing subscription reaches callers as a null broker.
		return manager == null ? null : manager.getTransmitBroker();
	}

	/**
	 * The key of a durable subscription target is its client ID and durable name joined by the
	 * delimiter, a null client ID written as "null".
	 */
	private static TopicDurableSubscriptionManager getDurableSubscriptionManager(ClusterTargetInfo target) {
		String key = target.getTargetKey();
		// The key must contain the delimiter; otherwise indexOf gives -1 and substring throws
		// StringIndexOutOfBoundsException. For the key c1, delimiter, sub1, the client ID is c1
		// and the durable name is sub1.
		int index = key.indexOf(ClusterTargetInfo.DELIMITER);
		String clientID = key.substring(0, index);
		return SubscriptionUtil.getDurableSubscriptionManager("null".equals(clientID) ? null : clientID,
				key.substring(index + ClusterTargetInfo.DELIMITER.length()));
	}

	/**
	 * The sender of a TransmitAsyncMessage wants the target's messages pushed to it (demand) or no
	 * longer (cancel); the local transmitter adds or drops it as a target server.
	 */
	public void handleAsyncTransmitRequest(String brokerName, ClusterTargetInfo target, boolean demand) {
		// Only the shared-subscription registry is consulted, whatever the target type; with no
		// broker there, the request is ignored.
		MessageTransmitter transmitter = TransmissionUtil.getTransmitBroker(target.getTargetKey());
		if (transmitter == null)
			return;
		if (demand)
			transmitter.registerTargetServer(brokerName);
		else
			transmitter.unregisterTargetServer(brokerName);
	}

	/**
	 * Asks every other server to push the target's messages to this server as they come.
	 */
	public void demandAsyncTransmitRequest(ClusterTargetInfo target) {
		getEntry().broadcastClusterWithoutException(new TransmitAsyncMessage(target, true));
	}

	public void cancelAsyncTransmitRequest(ClusterTargetInfo target) {
		// Broadcasts the cancel form of the async request, so each broker that handles it drops
		// this one as a target server.
		getEntry().broadcastClusterWithoutException(new TransmitAsyncMessage(target, false));
	}
}
