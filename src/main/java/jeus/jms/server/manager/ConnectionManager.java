package jeus.jms.server.manager;

import java.util.HashMap;
import java.util.Map;

import javax.jms.JMSException;

import jeus.jms.common.util.JMSExceptionFactory;
import jeus.jms.common.util.log.JeusMessage_JMS;
import jeus.jms.server.JMSClientEntry;
import jeus.jms.server.JMSEngine;
import jeus.jms.server.cluster.facility.impl.JMSClusterConnectionManager;
import jeus.jms.server.cluster.facility.impl.JMSClusterManager;

/**
 * The client IDs in use by connections of this broker, and in a cluster those of the other
 * members, so that one client ID belongs to one connection at a time.
 */
public class ConnectionManager {
    private static final Map<String, JMSClientEntry> clientIDs = new HashMap<String, JMSClientEntry>();

    /**
     * A null client ID is not registered. A client ID that is in use here or on another member
     * is refused.
     */
    public static synchronized void registerClientID(String clientID, JMSClientEntry entry) throws JMSException {
        if (clientID == null)
            return;
        JMSClientEntry owner = clientIDs.get(clientID);
        if (owner != null)
            throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._6334, clientID, owner);
        if (JMSClusterManager.isInitialized() && JMSClusterConnectionManager.isClientIdActiveForGroup(clientID))
            throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._6334, clientID,
                    JMSClusterConnectionManager.getClientIdOwner(clientID));
        clientIDs.put(clientID, entry);
        notifyCluster(clientID, true);
    }

    public static synchronized void updateClientID(String clientID, String newClientID, JMSClientEntry entry) throws JMSException {
        registerClientID(newClientID, entry);
        deregisterClientID(clientID);
    }

    public static synchronized void deregisterClientID(String clientID) {
        if (clientID != null && clientIDs.remove(clientID) != null)
            notifyCluster(clientID, false);
    }

    private static void notifyCluster(String clientID, boolean add) {
        if (JMSClusterManager.isInitialized())
            JMSEngine.getJMSClusterManager().getConnectionProtocol().notifyClientId(clientID, add);
    }
}
