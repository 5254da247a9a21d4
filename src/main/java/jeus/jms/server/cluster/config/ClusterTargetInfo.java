/*
 * Describes a cluster transmission target by its kind and a string key. Subscription keys join a
 * client ID and a name with DELIMITER, and TransmissionUtil splits on it.
 */
package jeus.jms.server.cluster.config;

import java.io.Serializable;

public interface ClusterTargetInfo extends Serializable {
	public static enum Type {
		CONNECTION_FACTORY,
		QUEUE, TOPIC,
		SHARED_SUBSCRIPTION, DURABLE_SUBSCRIPTION, SHARED_DURABLE_SUBSCRIPTION,
		NONE
	};
	
	public static final String DELIMITER = "::";
	
	public Type getType();
	
	public String getTargetKey();
	
	public Object getClusterTarget();
}
