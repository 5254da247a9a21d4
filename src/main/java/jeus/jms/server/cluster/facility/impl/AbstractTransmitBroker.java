/*
 * Shared base for brokers that move messages between cluster members, acting as both receiver and
 * transmitter. Incoming messages go to the destination manager and wait in receivedQueue until the
 * sender confirms or cancels them. Outgoing messages go to requestSender, which shares
 * transmittedQueue, and stay there until completeTransmit or a recover call removes them. Recovery
 * puts pending messages back into these queues and sets recoveryLock, which blocks retrieveMessage
 * until completeRecovery clears it.
 */
package jeus.jms.server.cluster.facility.impl;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.jms.JMSException;

import jeus.jms.common.JeusJMSProperties;
import jeus.jms.common.message.MessageID;
import jeus.jms.common.util.log.JeusMessage_JMSCluster;
import jeus.jms.server.JMSEngine;
import jeus.jms.server.cluster.JMSClusterProperties;
import jeus.jms.server.cluster.config.ClusterTargetInfo;
import jeus.jms.server.cluster.facility.MessageReceiver;
import jeus.jms.server.cluster.facility.MessageTransmitter;
import jeus.jms.server.cluster.facility.TransmitProtocol;
import jeus.jms.server.cluster.listener.TransmitEventListener;
import jeus.jms.server.manager.DestinationManager;
import jeus.jms.server.manager.DispatchMessageQueue;
import jeus.jms.server.manager.MessageStatus;
import jeus.jms.server.manager.MultipleTransmitRequestSender;
import jeus.jms.server.manager.ThreadExecuteManager;
import jeus.jms.server.manager.TransmitMessageQueue;
import jeus.jms.server.manager.TransmitRequestSender;
import jeus.jms.server.message.MessageEvent;
import jeus.jms.server.message.ServerMessage;
import jeus.util.logging.JeusLogger;

public abstract class AbstractTransmitBroker<T extends ServerMessage>
		implements MessageReceiver, MessageTransmitter {
	protected static final JeusLogger logger = JeusLogger.getLogger(AbstractTransmitBroker.class);

	/**
	 * Optional hooks around receive, arrive, transmit and complete, loaded once from the class
	 * named by TRANSMIT_EVENT_LISTENER through its no-arg constructor. If loading fails, the stack
	 * trace is printed and the field stays null, so every hook call is skipped.
	 */
	protected static TransmitEventListener transmitEventListener;
	
	static {
		String transmitEventListenerName = JeusJMSProperties.TRANSMIT_EVENT_LISTENER;
		if (transmitEventListenerName != null) {
			try {
				transmitEventListener = (TransmitEventListener) Class.forName(transmitEventListenerName).newInstance();
			} catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
				e.printStackTrace();
			}
		}
	}
	
	protected final TransmitProtocol protocol;
	protected final DestinationManager destManager;
	protected ClusterTargetInfo clusterTargetInfo;
	protected final TransmitMessageQueue<ServerMessage> receivedQueue;
	protected final TransmitMessageQueue<T> transmittedQueue;
	/**
	 * Not assigned in this class; a subclass must set it before retrieveMessage runs unlocked,
	 * since that method polls it directly.
	 */
	protected DispatchMessageQueue<T> transmittableQueue;
	protected final TransmitRequestSender requestSender;
	
	/**
	 * Set by recoverAsReceived and recoverAsTransmitted, cleared only by completeRecovery, and
	 * checked by retrieveMessage.
	 */
	protected final AtomicBoolean recoveryLock;
	
	protected AbstractTransmitBroker(DestinationManager destManager) {
		this.destManager = destManager;
		
		this.protocol = JMSEngine.getJMSClusterManager().getTransmitProtocol();
		
		this.recoveryLock = new AtomicBoolean(false);
		this.receivedQueue = new TransmitMessageQueue<ServerMessage>();
		this.transmittedQueue = new TransmitMessageQueue<T>();
		
		// The check uses the runtime type, so only DistributedSubscriptionTransmitBroker gets a
		// single sender. Every other broker gets the MultipleTransmitRequestSender that
		// registerTargetServer and unregisterTargetServer cast to.
		if (this instanceof DistributedSubscriptionTransmitBroker) {
			this.requestSender = new TransmitRequestSender<T>(this, transmittedQueue);
		} else {
			this.requestSender = new MultipleTransmitRequestSender(this, transmittedQueue);
		}
	}
	
	@Override
	public void triggerRecovery() {
		if (!JMSClusterManager.isInitialized()) {
			return;
		}
		
		// The protocol is told about this broker only when received messages still await
		// confirmation.
		if (receivedQueue.getSize() > 0) {
			protocol.registerPendingReceived(this);
		}
	}
	
	@Override
	public void completeRecovery() {
		// Clears the lock only if it is set, so repeated calls change nothing.
		recoveryLock.compareAndSet(true, false);
	}
	
	@Override
	public abstract ClusterTargetInfo getClusterTargetInfo();
	
	
	@Override
	public void handleTransmit(List<ServerMessage> messages) throws JMSException {
		if (transmitEventListener != null) {
			transmitEventListener.onBeforeReceive(messages);
		}
		
		// The destination manager sees the messages first; they then wait in receivedQueue until
		// transmitConfirm or a cancel call removes them by ID.
		destManager.received(messages);
		receivedQueue.enqueue(messages);
		
		if (transmitEventListener != null) {
			transmitEventListener.onAfterReceive(messages);
		}
	}
	
	@Override
	public void transmitConfirm(final List<MessageID> messageIDs) {
		final List<ServerMessage> messages = new LinkedList<ServerMessage>();
		final List<MessageStatus> statuses = new LinkedList<MessageStatus>();
		ServerMessage message;
		// IDs no longer in receivedQueue, such as already confirmed or cancelled ones, are
		// skipped. Both lists therefore hold only found messages, and the status at index i
		// belongs to the message at index i.
		for (final MessageID id : messageIDs) {
			message = receivedQueue.remove(id);
			if (message != null) {
				messages.add(message);
				statuses.add(message.getStatus());
			}
		}
		
		if (transmitEventListener != null) {
			transmitEventListener.onBeforeArrive(messages);
		}
		transmitConfirmInternal(messages, statuses);
		if (transmitEventListener != null) {
			transmitEventListener.onAfterArrive(messages);
		}
	}
	
	@Override
	public void cancelTransmit(final List<MessageID> messageIDs) {
		ServerMessage message;
		for (final MessageID id : messageIDs) {
			// Unknown IDs are ignored; each found message is dropped with a REMOVED event.
			message = receivedQueue.remove(id);
			if (message != null) {
				message.onMessageEvent(MessageEvent.REMOVED);
			}
		}
	}
	
	@Override
	public void cancelAllTransmit() {
		for (final ServerMessage message : receivedQueue.removeAll()) {
			message.onMessageEvent(MessageEvent.REMOVED);
		}
	}
	
	@Override
	public abstract List<MessageID> checkTransmit(List<MessageID> messageIDs);
	
	@Override
	public void recoverAsReceived(final ServerMessage message) {
		receivedQueue.enqueue(message);
		recoveryLock.compareAndSet(false, true);
	}
	
	@Override
	public List<ServerMessage> getPendingReceived() {
		return receivedQueue.getQueueAsList();
	}
	
	@Override
	public List<ServerMessage> retrieveMessage(final String demandingServerName, final ClusterTargetInfo target,
			final long timeout) {
		final List<ServerMessage> result = new LinkedList<ServerMessage>();
		
		// While recovery holds the lock or the engine is suspended, returns an empty list and
		// leaves no sync request.
		if (!recoveryLock.get() && !JMSEngine.getJMSEngine().isSuspended()) {
			ServerMessage message;
			// Polls exactly MESSAGES_PER_REQUEST times and drops nulls, so fewer may return. With
			// 3 polls and 1 waiting message, the list holds 1 message and no request is left.
			for (int i = 0; i < JMSClusterProperties.MESSAGES_PER_REQUEST; i++) {
				message = transmittableQueue.retrieve();
				if (message != null) {
					result.add(message);
				}
			}
			
			// nothing available now, so leave a request to be served when messages arrive
			if (result.isEmpty()) {
				RemoteSyncMessageRequest<T> request = new RemoteSyncMessageRequest<T>(demandingServerName, target,
						timeout);
				transmittableQueue.addSyncRequest(request);
			}
			return result;
		}
		
		return result;
	}
 
	@Override
	public void prepareTransmit(final List<ServerMessage> messages) {
		if (transmitEventListener != null) {
			transmitEventListener.onBeforeTransmit(messages);
		}
		prepareTransmitInternal(messages);
		if (transmitEventListener != null) {
			transmitEventListener.onAfterTransmit(messages);
		}
	}
	
	@Override
	public void completeTransmit(final List<MessageID> messageIDs, boolean success) {
		// Messages leave transmittedQueue whether or not the transmit succeeded. Listener hooks
		// fire only on success, but completeTransmitInternal runs in both cases and the latch is
		// released afterwards.
		final List<ServerMessage> messages = extractServerMessagesFromQueue(transmittedQueue, messageIDs);
		
		if (transmitEventListener != null && success) {
			transmitEventListener.onBeforeComplete(messages);
		}
		completeTransmitInternal(messages, success);
		if (transmitEventListener != null && success) {
			transmitEventListener.onAfterComplete(messages);
		}
		
		requestSender.releaseLatch();
	}
	
	@Override
	public void recoverTransmit(final List<MessageID> messageIDs) {
		// Unlike recoverAllTransmit, this does not release the sender's latch.
		final List<T> messages = extractMessagesFromQueue(transmittedQueue, messageIDs);
		recoverTransmitInternal(messages);
	}
	
	@Override
	public void recoverAllTransmit() {
		final List<T> messages = transmittedQueue.removeAll();
		recoverTransmitInternal(messages);
		requestSender.releaseLatch();
	}
	
	@Override
	public void recoverAsTransmitted(ServerMessage message) {
		// Unchecked cast, so the message must be of the broker's element type.
		transmittedQueue.enqueue((T) message);
		recoveryLock.compareAndSet(false, true);
	}
	
	@Override
	public abstract List<ServerMessage> getPendingTransmitted();
	
	
	@Override
	public void registerTargetServer(final String targetServer) {
		if (logger.isLoggable(JeusMessage_JMSCluster._7001_LEVEL)) {
			logger.log(JeusMessage_JMSCluster._7001_LEVEL, JeusMessage_JMSCluster._7001,
					clusterTargetInfo.getType(), clusterTargetInfo.getTargetKey(), targetServer);
		}
		((MultipleTransmitRequestSender) requestSender).registerTargetServer(targetServer);
	}
	
	@Override
	public void unregisterTargetServer(final String targetServer) {
		if (logger.isLoggable(JeusMessage_JMSCluster._7002_LEVEL)) {
			logger.log(JeusMessage_JMSCluster._7002_LEVEL, JeusMessage_JMSCluster._7002,
					clusterTargetInfo.getType(), clusterTargetInfo.getTargetKey(), targetServer);
		}
		((MultipleTransmitRequestSender) requestSender).unregisterTargetServer(targetServer);
	}
	
	
	public void dispatchMessage(List<T> messages) {
		// Queues the messages on the sender, then submits the sender to the internal serial
		// executor.
		requestSender.enqueue(messages);
		
		ThreadExecuteManager.getInternalSerialExecutor().execute(requestSender, true);
	}
	
	public boolean isTransmittable() {
		return requestSender.isTransmittable();
	}
	
	public TransmitRequestSender getRequestSender() {
		return requestSender;
	}
	
	
	/**
	 * Removes each ID from the queue and returns the found messages in ID order, skipping missing
	 * ones; extractServerMessagesFromQueue does the same with a wider element type.
	 */
	protected List<T> extractMessagesFromQueue(final TransmitMessageQueue<T> queue, final List<MessageID> messageIDs) {
		final List<T> results = new LinkedList<T>();
		
		T message;
		for (final MessageID id : messageIDs) {
			message = queue.remove(id);
			if (message != null) {
				results.add(message);
			}
		}
		
		return results;
	}
	
	protected List<ServerMessage> extractServerMessagesFromQueue(final TransmitMessageQueue<T> queue,
			final List<MessageID> messageIDs) {
		final List<ServerMessage> results = new LinkedList<ServerMessage>();
		
		ServerMessage message;
		for (final MessageID id : messageIDs) {
			message = queue.remove(id);
			if (message != null) {
				results.add(message);
			}
		}
		
		return results;
	}
	
	protected abstract void transmitConfirmInternal(List<ServerMessage> messages , List<MessageStatus> statuses);
	
	protected abstract void prepareTransmitInternal(List<ServerMessage> messages);
	
	protected abstract void completeTransmitInternal(List<ServerMessage> messages, boolean success);
	
	protected abstract void recoverTransmitInternal(final List<T> messages);
}
