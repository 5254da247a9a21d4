package jeus.jms.server.cluster.facility;

import java.util.List;

import javax.jms.JMSException;

import jeus.jms.common.message.MessageID;
import jeus.jms.server.cluster.config.ClusterTargetInfo;
import jeus.jms.server.message.ServerMessage;

/**
 * Takes in the messages that other servers transmit for one cluster target. Received messages wait
 * for the sender's confirmation before they arrive.
 */
public interface MessageReceiver {
	ClusterTargetInfo getClusterTargetInfo();

	void triggerRecovery();

	void completeRecovery();

	void handleTransmit(List<ServerMessage> messages) throws JMSException;

	void transmitConfirm(List<MessageID> messageIDs);

	void cancelTransmit(List<MessageID> messageIDs);

	void cancelAllTransmit();

	/**
	 * @return the given IDs that are received and not yet confirmed or cancelled
	 */
	List<MessageID> checkTransmit(List<MessageID> messageIDs);

	void recoverAsReceived(ServerMessage message);

	List<ServerMessage> getPendingReceived();
}
