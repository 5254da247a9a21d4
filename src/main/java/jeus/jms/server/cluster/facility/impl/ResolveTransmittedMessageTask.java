/*
 * Gathers the IDs of every message the transmitter still holds as transmitted and asks the whole
 * cluster about them in a single TransmitAskReplyMessage for the transmitter's target. It waits up
 * to STATUS_QUERY_TIMEOUT for the aggregated replies. It then completes, as successful, the IDs
 * each reply names, calls recoverAllTransmit, and in every case ends the transmitter's recovery.
 */
package jeus.jms.server.cluster.facility.impl;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import jeus.jms.common.message.MessageContainer;
import jeus.jms.common.message.MessageID;
import jeus.jms.server.cluster.JMSClusterProperties;
import jeus.jms.server.cluster.facility.MessageTransmitter;
import jeus.jms.server.cluster.facility.message.TransmitAskReplyMessage;
import jeus.jms.server.cluster.facility.message.TransmitReplyMessage;
import jeus.jms.server.message.ServerMessage;

/**
 * Settles messages a transmitter sent but never saw answered: the servers that hold them as
 * received complete them, and the rest go back to the transmitter.
 */
public class ResolveTransmittedMessageTask extends ResolveTask {
	private final MessageTransmitter transmitter;

	public ResolveTransmittedMessageTask(MessageTransmitter transmitter) {
		this.transmitter = transmitter;
	}

	@Override
	public void run() {
		List<MessageID> messageIDs = new LinkedList<MessageID>();
		for (ServerMessage message : transmitter.getPendingTransmitted()) {
			messageIDs.add(message.getMessageID());
		}

		// With nothing pending, no broadcast is sent, but completeRecovery below still runs, so
		// the transmitter always leaves recovery.
		if (!messageIDs.isEmpty()) {
			Collection<MessageContainer> results = getEntry().broadcastClusterAndWaitAsyncRequest(
					new TransmitAskReplyMessage(transmitter.getClusterTargetInfo(), messageIDs),
					JMSClusterProperties.STATUS_QUERY_TIMEOUT).getAggregated();
			// Each reply is cast to TransmitReplyMessage. A server that misses the timeout
			// contributes no reply here, so none of its IDs are completed.
			for (MessageContainer message : results) {
				transmitter.completeTransmit(((TransmitReplyMessage) message).getMessageIDs(), true);
			}
			transmitter.recoverAllTransmit();
		}
		transmitter.completeRecovery();
	}

	@Override
	public String toString() {
		return "Task for resolving Pending-Transmitted-Messages";
	}
}
