package jeus.jms.server.cluster.facility;

/**
 * Told by the cluster manager when a server joins, has booted its JMS engine, leaves or fails.
 */
public interface ClusterMembershipListener {
	void reportJoin(String serverName);

	void reportReady(String serverName);

	void reportLeave(String serverName);

	void reportFailure(String serverName);
}
