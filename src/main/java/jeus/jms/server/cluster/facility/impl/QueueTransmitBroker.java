/*
 * Queue-side transmit broker that handles queue messages sent to another cluster server, building
 * on DestinationTransmitBroker. Before sending, each message is marked as cluster-transmitted,
 * recorded in the status store and held in transmittedQueue. On success the messages are completed
 * and the delivered count drops; on failure or recovery their stored status is recovered and the
 * messages go back to the queue manager. Recovery registers any still-pending transmitted messages
 * with the protocol before base recovery runs, and completeRecovery releases the request sender's
 * latch after base completion.
 */
package jeus.jms.server.cluster.facility.impl;

import java.util.List;

import javax.jms.JMSException;

import jeus.jms.server.manager.GlobalOrderContainer;
import jeus.jms.server.manager.MessageStatus;
import jeus.jms.server.manager.QueueManager;
import jeus.jms.server.manager.UndistributedQueue;
import jeus.jms.server.message.DestinationStatsProvider;
import jeus.jms.server.message.MessageEvent;
import jeus.jms.server.message.ServerMessage;
import jeus.jms.server.store.MessageStatusStoreAdaptor;

public class QueueTransmitBroker extends DestinationTransmitBroker {

	public QueueTransmitBroker(QueueManager destManager, UndistributedQueue transmittableQueue,
			MessageStatusStoreAdaptor statusStoreAdaptor, GlobalOrderContainer globalOrderContainer, DestinationStatsProvider stats) {
		super(destManager, statusStoreAdaptor, globalOrderContainer, stats);

		this.transmittableQueue = transmittableQueue;
	}
	
	public void triggerRecovery() {
		// When the cluster manager is not initialized, no recovery is triggered.
		if (!JMSClusterManager.isInitialized()) {
			return;
		}
		
		// The broker registers for pending-transmit handling only while messages are still held as
		// transmitted.
		if (transmittedQueue.getSize() > 0) {
			protocol.registerPendingTransmitted(this);
		}
		
		super.triggerRecovery();
	}
	
	public void completeRecovery() {
		super.completeRecovery();
		// The latch is released only after base recovery completes.
		requestSender.releaseLatch();
	}
	
	public void handleTransmit(List<ServerMessage> messages) throws JMSException {
		super.handleTransmit(messages);
		
		// When the request sender can no longer transmit after a batch, the demand registered with
		// the protocol is cancelled.
		if (!(requestSender.isTransmittable())) {
			protocol.cancelDemand(this);
		}
	}
	
	public void registerTargetServer(String targetServer) {
		// Queue distribution starts only after the target server is registered with the base
		// broker.
		super.registerTargetServer(targetServer);
		((QueueManager) destManager).startDistribution();		
	}
	
	@Override
	public List<ServerMessage> getPendingTransmitted() {
		return transmittedQueue.getQueueAsList();
	}
	
	@Override
	protected void prepareTransmitInternal(List<ServerMessage> messages) {
		// The lock on transmittedQueue makes the marking, store update and enqueue of a batch one
		// step for any other code that locks the same queue.
		synchronized (transmittedQueue) {
			
			for (ServerMessage message : messages) {
				message.setClusterTransmitted();
				statusStoreAdaptor.transmit(message.getStatus());
				transmittedQueue.enqueue(message);
			}
		}
	}
	
	@Override
	protected void completeTransmitInternal(List<ServerMessage> messages, boolean success) {
		if (success) {
			for (ServerMessage message : messages) {
				message.onMessageEvent(MessageEvent.COMPLETED);
				// Each completed message lowers the delivered count by one, so a batch of three
				// lowers it by three.
				stats.getDeliveredMessageCount().decrease();
			}
			
		} else {
			
			for (ServerMessage message : messages) {
				MessageStatus status = message.getStatus();
				
				// A message without a status skips the store recovery but is still handed back to
				// the destination manager.
				if (status != null) {
					statusStoreAdaptor.recover(status);
				}
				
				destManager.recover(message);
			}
		}
	}
	
	@Override
	protected void recoverTransmitInternal(List<ServerMessage> messages) {
		for (ServerMessage message : messages) {
			
			MessageStatus status = message.getStatus();
			
			if (status != null) {
				statusStoreAdaptor.recover(status);
			}
			
			destManager.recover(message);			
		}
	}
}
