/*
 * Keeps a cluster-wide registry, held in one static map shared by every instance, that maps each
 * JMS client id to the name of the server recorded as its owner. A server reports an add or remove
 * through notifyClientId: a non-master only forwards the message to the master, while the master
 * applies it through handleClientIdAddRemove and relays it to every other booted server. A server
 * that sends an empty sync message to the master gets the master's whole map back, and a
 * non-master merges any non-empty map it receives. Leave and failure reports purge every id owned
 * by the departed server.
 */
package jeus.jms.server.cluster.facility.impl;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.jms.JMSException;

import jeus.jms.common.util.log.JeusMessage_JMSCluster;
import jeus.jms.server.JMSEngine;
import jeus.jms.server.availability.AvailabilityEntry;
import jeus.jms.server.availability.message.MessageWrapper;
import jeus.jms.server.cluster.facility.ConnectionProtocol;
import jeus.jms.server.cluster.facility.message.ClientIdAddRemoveMessage;
import jeus.jms.server.cluster.facility.message.ClientIdSyncCacheMessage;
import jeus.jms.server.config.JMSConfig;
import jeus.util.logging.JeusLogger;

public class JMSClusterConnectionManager implements ConnectionProtocol {
	private static final JeusLogger logger = JeusLogger.getLogger(JMSClusterConnectionManager.class);

	/**
	 * Key is the client id and value is the owning server name. ConcurrentHashMap rejects null
	 * keys and values, so a null client id or server name makes put throw NullPointerException.
	 */
	private static final Map<String, String> clientIdMap = new ConcurrentHashMap<String, String>();

	public static boolean isClientIdActiveForGroup(String clientId) {
		return clientIdMap.containsKey(clientId);
	}
	
	/**
	 * Returns null when no server holds the client id.
	 */
	public static String getClientIdOwner(String clientId) {
		return clientIdMap.get(clientId);
	}

	/**
	 * Walks the whole map and drops each entry owned by serverName, e.g. {A=s1, B=s2} with "s1"
	 * leaves {B=s2}. The weakly consistent iterator of ConcurrentHashMap allows removal while
	 * other threads modify the map, and getValue is never null here because the map stores no
	 * nulls.
	 */
	private static void cleanStatus(String serverName) {
		Iterator<Map.Entry<String, String>> iter = clientIdMap.entrySet().iterator(); 
		
		while (iter.hasNext()) {
			Map.Entry entry = iter.next();
			
			if (entry.getValue().equals(serverName))
				iter.remove();
		}
		
		if (logger.isLoggable(JeusMessage_JMSCluster._2001_LEVEL)) {
			logger.log(JeusMessage_JMSCluster._2001_LEVEL, JeusMessage_JMSCluster._2001, serverName);
		}
	}

	private AvailabilityEntry getEntry() {
		return JMSEngine.getJMSAvailabilityEntry();
	}

	/**
	 * Adding overwrites any earlier owner of the same id; removing ignores serverName and drops
	 * the id whoever owns it.
	 */
	private void addRemoveClientId(String clientId, String serverName, boolean add) {
		if (add) {
			clientIdMap.put(clientId, serverName);
		} else {
			clientIdMap.remove(clientId);
		}
	}

	@Override
	public void handleClientIdAddRemove(String serverName, ClientIdAddRemoveMessage message) {
		addRemoveClientId(message.getClientId(), serverName, message.isAdd());

		// Only the master fans the change out. The booted-server set is read at this moment, so a
		// server booting later learns the id only through a cache sync.
		if (getEntry().isMaster()) {
			Set<String> bootedServersAtNotifiedTime = JMSEngine.getJMSClusterManager().getBootedServers();
			bootedServersAtNotifiedTime.remove(JMSConfig.getServerName());

			for (String server : bootedServersAtNotifiedTime) {
				try {															
					getEntry().sendRequestMessage(MessageWrapper.wrapForServer(message, server));					
				} catch (JMSException e) {
					if (logger.isLoggable(JeusMessage_JMSCluster._2901_LEVEL)) {
						logger.log(JeusMessage_JMSCluster._2901_LEVEL, JeusMessage_JMSCluster._2901, message.getClientId(), server);
					}
				} 
			}
		} 
	}

	@Override
	public void handleClientIdSyncCache(String serverName, ClientIdSyncCacheMessage message) {
		// An empty message is a request for the master's map, and a non-empty one is a snapshot.
		// The master answers only requests, and a non-master applies only snapshots.
		if (getEntry().isMaster()) {
			if (!message.isEmpty()) {
				return;
			}
			
			ClientIdSyncCacheMessage syncCacheMessage = new ClientIdSyncCacheMessage(clientIdMap);
			try {
				getEntry().sendRequestMessage(MessageWrapper.wrapForServer(syncCacheMessage, serverName));
			} catch (JMSException e) {
				if (logger.isLoggable(JeusMessage_JMSCluster._2902_LEVEL)) {
					logger.log(JeusMessage_JMSCluster._2902_LEVEL, JeusMessage_JMSCluster._2902, serverName);
				}
			}
		} else {
			if (message.isEmpty()) {
				return;
			}
			
			// The merge only adds or overwrites ids. Local ids missing from the snapshot stay in
			// place.
			for (Map.Entry<String, String> entry : message.getClientIdMap().entrySet()) {
				addRemoveClientId(entry.getKey(), entry.getValue(), true);				
			}			
		}
	}
	
	@Override
	public void notifyClientId(String clientId, boolean add) {
		ClientIdAddRemoveMessage message = new ClientIdAddRemoveMessage(clientId, add);
		String masterName = getEntry().getMaster();

		if (logger.isLoggable(JeusMessage_JMSCluster._2002_LEVEL)) {
			logger.log(JeusMessage_JMSCluster._2002_LEVEL, JeusMessage_JMSCluster._2002, clientId, masterName);
		}

		// The master calls the handler with its own name, so it records itself as owner and relays
		// in one step. A non-master does not change its local map here.
		if (getEntry().isMaster()) {
			handleClientIdAddRemove(JMSConfig.getServerName(), message);
		} else {
			try {
				getEntry().sendRequestMessage(MessageWrapper.wrapForServer(message, masterName));
			} catch (JMSException e) {
				// If the master cannot be reached, the change is lost apart from this log entry,
				// because nothing was applied locally.
				if (logger.isLoggable(JeusMessage_JMSCluster._2903_LEVEL)) {
					logger.log(JeusMessage_JMSCluster._2903_LEVEL, JeusMessage_JMSCluster._2903, masterName);
				}
			}
		}
	}

	/**
	 * Joining and becoming ready change nothing in this registry; only leave and failure reports
	 * purge ids.
	 */
	@Override
	public void reportJoin(String serverName) {
	}

	@Override
	public void reportReady(String serverName) {
	}

	@Override
	public void reportLeave(String serverName) {
		cleanStatus(serverName);
	}

	@Override
	public void reportFailure(String serverName) {
		cleanStatus(serverName);
	}
}
