/*
 * Handles only the receiving side for a destination. Messages received from another member are
 * confirmed by storing their statuses, publishing them in global order and counting them off the
 * destination's message count, while the sending-side hooks do nothing.
 */
package jeus.jms.server.cluster.facility.impl;

import java.util.LinkedList;
import java.util.List;

import jeus.jms.common.message.MessageID;
import jeus.jms.server.cluster.config.ClusterTargetInfo;
import jeus.jms.server.cluster.config.DestinationInfo;
import jeus.jms.server.cluster.facility.TransmissionUtil;
import jeus.jms.server.manager.DestinationManager;
import jeus.jms.server.manager.GlobalOrderContainer;
import jeus.jms.server.manager.MessageStatus;
import jeus.jms.server.message.DestinationStatsProvider;
import jeus.jms.server.message.MessageEvent;
import jeus.jms.server.message.ServerMessage;
import jeus.jms.server.store.MessageStatusStoreAdaptor;

/**
 * Broker for a queue or topic destination. Its target info is built from the manager's destination
 * at construction, and it is registered in TransmissionUtil under the destination's name.
 */
public abstract class DestinationTransmitBroker extends AbstractTransmitBroker<ServerMessage> {
	
	protected final MessageStatusStoreAdaptor statusStoreAdaptor;
	protected final GlobalOrderContainer globalOrderContainer;
	protected final DestinationStatsProvider stats;
	
	public DestinationTransmitBroker(DestinationManager destManager, MessageStatusStoreAdaptor statusStoreAdaptor,
			GlobalOrderContainer globalOrderContainer, DestinationStatsProvider stats) {
		super(destManager);
		
		this.statusStoreAdaptor = statusStoreAdaptor;
		this.globalOrderContainer = globalOrderContainer;
		this.stats = stats;
		
		this.clusterTargetInfo = new DestinationInfo(destManager.getDestination());
		// Incoming transmissions find this broker by the destination's name.
		TransmissionUtil.registerTransmitBroker(clusterTargetInfo.getTargetKey(), this);
	}
	
	@Override
	public ClusterTargetInfo getClusterTargetInfo() {
		return clusterTargetInfo;
	}
	
	@Override
	public List<MessageID> checkTransmit(List<MessageID> messageIDs) {
		final List<MessageID> result = new LinkedList<MessageID>();
		
		for (final MessageID messageID : messageIDs) {
			if(receivedQueue.contains(messageID)) {
				result.add(messageID);
			}
		}
		
		return result;
	}
	
	@Override
	protected void transmitConfirmInternal(List<ServerMessage> messages, List<MessageStatus> statuses) {
		// Statuses are stored as one batch before any message is marked confirmed or published.
		statusStoreAdaptor.receivedConfirm(statuses);
		
		// Each message is marked confirmed, published through the global order container and given
		// an ARRIVED event. The destination's count drops by one per message, so confirming 5
		// messages lowers it by 5.
		for (ServerMessage message : messages) {
			message.setReceivedConfirm();
			globalOrderContainer.publish(message);
			message.onMessageEvent(MessageEvent.ARRIVED);
			stats.getMessageCount().decrease();
		}
	}
	
	/**
	 * The three sending-side hooks are empty for destination brokers.
	 */
	@Override
	protected void prepareTransmitInternal(List<ServerMessage> messages) {
	}
	
	@Override
	protected void completeTransmitInternal(List<ServerMessage> messages, boolean success) {
	}
	
	@Override
	protected void recoverTransmitInternal(final List<ServerMessage> messages) {
	}
}
