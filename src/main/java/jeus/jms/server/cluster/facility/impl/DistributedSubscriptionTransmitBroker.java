/*
 * Sending-side broker for one subscription of a distributed topic. handleTransmit,
 * transmitConfirm, cancelTransmit and completeRecovery are forwarded to the destination manager's
 * own broker. It is the only broker built with a single TransmitRequestSender, and on completion
 * it acknowledges or rolls back each message with the subscription manager.
 */
package jeus.jms.server.cluster.facility.impl;

import java.util.LinkedList;
import java.util.List;

import javax.jms.JMSException;

import jeus.jms.common.message.MessageID;
import jeus.jms.server.manager.DistributedTopicSubscriptionManager;
import jeus.jms.server.manager.SubscriptionQueue;
import jeus.jms.server.message.EndpointStatsProvider;
import jeus.jms.server.message.ServerMessage;
import jeus.jms.server.message.SubscriptionMessage;
import jeus.jms.server.store.SubscriptionMessageStoreAdaptor;

public class DistributedSubscriptionTransmitBroker extends SubscriptionTransmitBroker<DistributedTopicSubscriptionManager> {
	
	public DistributedSubscriptionTransmitBroker(DistributedTopicSubscriptionManager manager,
			SubscriptionQueue stQueue,
			SubscriptionMessageStoreAdaptor statusStoreAdaptor,
			EndpointStatsProvider stats) {
		super(manager, stQueue, statusStoreAdaptor, stats);
	}
	
	@Override
	public void triggerRecovery() {
		if (!JMSClusterManager.isInitialized()) {
			return;
		}
		
		// Checks sent-but-unfinished messages instead of received ones, and registers the broker
		// as pending transmitted.
		if (transmittedQueue.getSize() > 0) {
			protocol.registerPendingTransmitted(this);
		}
	}
	
	@Override
	public void completeRecovery() {
		destManager.getTransmitBroker().completeRecovery();

		requestSender.releaseLatch();
	}
	
	@Override
	public void handleTransmit(List<ServerMessage> messages) throws JMSException {
		destManager.getTransmitBroker().handleTransmit(messages);
	}
	
	@Override
	public void transmitConfirm(List<MessageID> messages) {
		destManager.getTransmitBroker().transmitConfirm(messages);
	}
	
	@Override
	public void cancelTransmit(final List<MessageID> messageIDs) {
		destManager.getTransmitBroker().cancelTransmit(messageIDs);
	}
	
	@Override
	public List<ServerMessage> getPendingTransmitted() {
		final List<ServerMessage> result = new LinkedList<ServerMessage>();
		for (final SubscriptionMessage message : transmittedQueue.getQueueAsList()) {
			result.add(message);
		}
		
		return result;
	}
	
	@Override
	public void recoverAsTransmitted(final ServerMessage message) {
		// Resets the sender's latch before queuing; unlike the base class, this leaves
		// recoveryLock untouched.
		requestSender.resetLatch();
		transmittedQueue.enqueue((SubscriptionMessage) message);
	}
	
	@Override
	protected void completeTransmitInternal(List<ServerMessage> messages, boolean success) {
		// On success each message is acknowledged by ID. On failure its stored state is rolled
		// back first, then the manager's recoverFromTransmit is called with its ID.
		if (success) {
			for (ServerMessage message : messages) {
				manager.acknowledge(message.getMessageID());
			}
		} else {
			for (ServerMessage message : messages) {
				storeAdaptor.rollback((SubscriptionMessage) message);
				manager.recoverFromTransmit(message.getMessageID());
			}
		}
		
		requestSender.releaseLatch();
	}
}
