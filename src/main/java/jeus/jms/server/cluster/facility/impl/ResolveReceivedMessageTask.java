package jeus.jms.server.cluster.facility.impl;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import jeus.jms.common.message.MessageContainer;
import jeus.jms.common.message.MessageID;
import jeus.jms.server.cluster.JMSClusterProperties;
import jeus.jms.server.cluster.facility.MessageReceiver;
import jeus.jms.server.cluster.facility.message.TransmitConfirmMessage;
import jeus.jms.server.cluster.facility.message.TransmitReplyMessage;
import jeus.jms.server.message.ServerMessage;

/**
 * Settles messages a receiver got but never saw confirmed, by asking every broker which of them it
 * had sent.
 */
public class ResolveReceivedMessageTask extends ResolveTask{	
	private final MessageReceiver receiver;
	
	public ResolveReceivedMessageTask(MessageReceiver receiver){
		this.receiver = receiver;
	}
	
	@Override
	public void run() {
		while (true) {
			List<MessageID> messageIDs = new LinkedList<MessageID>();
			List<ServerMessage> messages = receiver.getPendingReceived();
			for (ServerMessage message : messages) {
				messageIDs.add(message.getMessageID());
			}
			
			// Sent as a successful reply, so each sender answers with a confirm for the IDs it
			// knows.
			MessageContainer requestMessage = new TransmitReplyMessage(receiver.getClusterTargetInfo(), messageIDs, true);
			Collection<MessageContainer> results = getEntry().broadcastClusterAndWaitAsyncRequest(requestMessage, JMSClusterProperties.STATUS_QUERY_TIMEOUT).getAggregated();

			// With no answers, the loop starts over after the query timeout.
			if (results == null || results.size() == 0) {
				try {
					Thread.sleep(JMSClusterProperties.STATUS_QUERY_TIMEOUT);
				} catch (InterruptedException e) {
					break;
				}
				continue;
			}

			for (MessageContainer message : results) {
				TransmitConfirmMessage confirmMessage = (TransmitConfirmMessage) message;
				receiver.transmitConfirm(confirmMessage.getMessageIDs());
			}

			// Stops once nothing is pending or every other broker has answered (the cluster size
			// counts this broker too). Any messages still unconfirmed are then cancelled before
			// recovery is marked complete.
			if (receiver.getPendingReceived().size() == 0 || results.size() == JMSClusterManager.getInstance().getWholeClusterSize() - 1) {
				receiver.cancelAllTransmit();
				receiver.completeRecovery();
				break;
			}
		}
	}

	@Override
	public String toString() {
		return "Task for resolving Pending-Received-Messages";
	}
}
