/*
 * Cluster membership listener contract for announcing client ID additions and removals, and for
 * applying add/remove and cache-sync messages from a named member.
 */
package jeus.jms.server.cluster.facility;

import jeus.jms.server.cluster.facility.message.ClientIdAddRemoveMessage;
import jeus.jms.server.cluster.facility.message.ClientIdSyncCacheMessage;

public interface ConnectionProtocol extends ClusterMembershipListener {
	
	public void notifyClientId(String clientId, boolean addClientId);
	
	public void handleClientIdAddRemove(String memberName, ClientIdAddRemoveMessage message);
	
	public void handleClientIdSyncCache(String memberName, ClientIdSyncCacheMessage message);
}
