package jeus.jms.server.cluster.facility;

import java.util.List;

import jeus.jms.common.message.MessageID;
import jeus.jms.server.cluster.config.ClusterTargetInfo;
import jeus.jms.server.message.ServerMessage;

/**
 * Sends the messages of one cluster target to other servers. Transmitted messages are held until
 * the receiver replies, then completed or recovered.
 */
public interface MessageTransmitter {
	ClusterTargetInfo getClusterTargetInfo();

	void triggerRecovery();

	void completeRecovery();

	/**
	 * Takes messages for a demanding server; when none is available a request may be left to send
	 * the next one.
	 */
	List<ServerMessage> retrieveMessage(String demandingServerName, ClusterTargetInfo target, long timeout);

	void prepareTransmit(List<ServerMessage> messages);

	void completeTransmit(List<MessageID> messageIDs, boolean success);

	void recoverTransmit(List<MessageID> messageIDs);

	void recoverAllTransmit();

	void recoverAsTransmitted(ServerMessage message);

	List<ServerMessage> getPendingTransmitted();

	void registerTargetServer(String targetServer);

	void unregisterTargetServer(String targetServer);
}
