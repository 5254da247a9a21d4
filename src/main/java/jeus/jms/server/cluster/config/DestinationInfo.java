/*
 * Wraps a JMS destination as a cluster target, typed QUEUE when it is a JeusQueue and TOPIC
 * otherwise, with its local name as the key.
 */
package jeus.jms.server.cluster.config;

import jeus.jms.common.destination.JeusDestination;
import jeus.jms.common.destination.JeusQueue;

/**
 * Cluster target of a queue or a topic; the key is the destination name.
 */
public class DestinationInfo implements ClusterTargetInfo {
	private static final long serialVersionUID = 1L;

	private final JeusDestination destination;

	public DestinationInfo(JeusDestination destination) {
		this.destination = destination;
	}

	@Override
	public Type getType() {
		return destination instanceof JeusQueue ? Type.QUEUE : Type.TOPIC;
	}

	@Override
	public String getTargetKey() {
		return destination.getLocalName();
	}

	@Override
	public Object getClusterTarget() {
		return destination;
	}

	@Override
	public int hashCode() {
		return getTargetKey().hashCode();
	}

	/**
	 * Equality needs both the same type and the same local name, so a queue and a topic of one
	 * name differ, while hashCode uses only the name, which keeps equal objects on equal hashes.
	 */
	@Override
	public boolean equals(Object obj) {
		return obj instanceof DestinationInfo && getType() == ((DestinationInfo) obj).getType()
				&& getTargetKey().equals(((DestinationInfo) obj).getTargetKey());
	}

	@Override
	public String toString() {
		return getType() + ":" + getTargetKey();
	}
}
