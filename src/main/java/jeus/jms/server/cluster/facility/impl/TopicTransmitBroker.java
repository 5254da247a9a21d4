/*
 * Gives a topic destination a broker that passes every constructor argument to
 * DestinationTransmitBroker unchanged. It overrides that class's transmit hooks with empty bodies
 * or null returns.
 */
package jeus.jms.server.cluster.facility.impl;

import java.util.List;

import jeus.jms.common.message.MessageID;
import jeus.jms.server.cluster.config.ClusterTargetInfo;
import jeus.jms.server.manager.GlobalOrderContainer;
import jeus.jms.server.manager.TopicManager;
import jeus.jms.server.message.DestinationStatsProvider;
import jeus.jms.server.message.ServerMessage;
import jeus.jms.server.store.MessageStatusStoreAdaptor;

/**
 * TopicTransmitBroker is the transmit broker of a topic destination. Its
 * destination-level transmit operations do nothing.
 */
public class TopicTransmitBroker extends DestinationTransmitBroker {

    public TopicTransmitBroker(TopicManager manager, MessageStatusStoreAdaptor statusStoreAdaptor,
                               GlobalOrderContainer globalOrderContainer, DestinationStatsProvider stats) {
        super(manager, statusStoreAdaptor, globalOrderContainer, stats);
    }

    @Override
    public List<ServerMessage> retrieveMessage(String demandingServerName, ClusterTargetInfo target, long timeout) {
        return null;
    }

    @Override
    public void prepareTransmit(List<ServerMessage> messages) {
    }

    @Override
    public void completeTransmit(List<MessageID> messages, boolean committed) {
    }

    @Override
    public void recoverTransmit(List<MessageID> messages) {
    }

    @Override
    public void recoverAllTransmit() {
    }

    @Override
    public void recoverAsTransmitted(ServerMessage message) {
    }

    /**
     * Registering or unregistering a target server records nothing at this level.
     */
    @Override
    public void registerTargetServer(String serverName) {
    }

    @Override
    public void unregisterTargetServer(String serverName) {
    }

    /**
     * Like retrieveMessage, this returns null rather than an empty list.
     */
    @Override
    public List<ServerMessage> getPendingTransmitted() {
        return null;
    }
}
