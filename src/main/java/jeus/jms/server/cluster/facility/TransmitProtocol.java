package jeus.jms.server.cluster.facility;

import java.util.List;
import java.util.Map;

import javax.jms.JMSException;

import jeus.jms.common.message.MessageID;
import jeus.jms.common.message.admin.AdminMessage;
import jeus.jms.extension.ordering.VectorClock;
import jeus.jms.server.cluster.config.ClusterTargetInfo;
import jeus.jms.server.message.ServerMessage;

/**
 * the single point of message transmission functions on cluster
 * all the transmitting operations are delegated to this interface instance
 *
 */

public interface TransmitProtocol {

    /**
     * this is called from MessageTransmitter to start message transmitting
     * @param brokerName target to which messages are transmitted
     * @param target queue or durable subscriber that these messages are transmitted from
     * @param messages messages to transmit
     * @return whether a transmitter for the target exists and the request was sent
     *
     */
    boolean startTransmit(String brokerName, ClusterTargetInfo target, List<ServerMessage> messages);

    /**
     * This is called from broker dispatching request or HA state transfer
     * @param brokerName request sender broker
     * @param target queue or durable subscriber that messages are transmitted to
     * @param datas messages to transmit
     *
     */
    void handleTransmitRequest(String brokerName, ClusterTargetInfo target, Map<ServerMessage, VectorClock> datas);

    /**
     * This is called from broker transmission receive completion reply
     * @param brokerName request sender broker
     * @param target queue or durable subscriber that messages would be transmitted to
     * @param messageIDs received message IDs, may be null or empty
     * @param success successfully received
     * failed to find and register receiver, or failed to receive all
     * @return container of messages to be stored on receiver broker
     *
     */
    AdminMessage handleTransmitReply(String brokerName, ClusterTargetInfo target, List<MessageID> messageIDs, boolean success);

    /**
     * This is called from broker transmission receive completion reply
     * @param brokerName request sender broker
     * @param target queue or durable subscriber that messages would be transmitted from
     * @param messageIDs message ids to commit or rollback
     * @param success all message are stored successfully
     * otherwise, rollback
     *
     */
    void handleTransmitConfirm(String brokerName, ClusterTargetInfo target, List<MessageID> messageIDs, boolean success);

    /**
     * Local counterpart of handleDemand; unlike the handlers, this call can fail with a
     * JMSException.
     */
    void demand(ClusterTargetInfo target, long timeout) throws JMSException;

    /**
     * Invoked by the cluster manager when a demand arrives from brokerName; nothing is sent back
     * to that broker.
     */
    void handleDemand(String brokerName, ClusterTargetInfo target, long timeout);

    void cancelDemand(MessageReceiver receiver);

    /**
     * The caller sets an observer ID on the result and replies with it without a null check, so
     * this must never return null.
     */
    AdminMessage handleClusterTargetStatusQuery(String brokerName, ClusterTargetInfo target);

    /**
     * A null result means the caller sends no reply.
     */
    AdminMessage handleTransmitAskReply(String brokerName, ClusterTargetInfo target, List<MessageID> transmitted);

    /**
     * A null result means the caller sends no reply.
     */
    AdminMessage handleRequestBrowseMessage(String brokerName, ClusterTargetInfo target, String selector, String messageID);

    /**
     * A null result means the caller sends no reply.
     */
    AdminMessage handleBrowseQueue(String brokerName, ClusterTargetInfo target, String selector);

    void registerPendingReceived(MessageReceiver receiver);

    void registerPendingTransmitted(MessageTransmitter transmitter);

    /**
     * Run by JMSClusterManager.start() after it registers as an availability listener and before
     * it marks itself started.
     */
    void executePendingResolveTasks();

    void scheduleDemand(ClusterTargetInfo target, long timeout);

    /**
     * Run on every peer boot report, including those received before the cluster manager has
     * started.
     */
    void refreshTask();

    /**
     * Asks the other servers to push the target's messages to this server as they come.
     */
    void demandAsyncTransmitRequest(ClusterTargetInfo target);

    void cancelAsyncTransmitRequest(ClusterTargetInfo target);

    /**
     * Invoked by the cluster manager when brokerName asks (demand true) or stops asking for the
     * target's messages to be pushed to it.
     */
    void handleAsyncTransmitRequest(String brokerName, ClusterTargetInfo target, boolean demand);
}
