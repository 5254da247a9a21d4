package jeus.jms.server.cluster.config;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The connection factories of the cluster as this server knows them, exchanged with the boot
 * notices of the servers.
 */
public class ConnectionFactoryConfig implements Serializable {
	private static final long serialVersionUID = 1L;

	private final Map<String, ConnectionFactoryInfo> facilities = new LinkedHashMap<String, ConnectionFactoryInfo>();

	public synchronized void addFacility(ConnectionFactoryInfo info) {
		facilities.put(info.getName(), info);
	}

	/**
	 * A booted standby server offers every factory of this server.
	 */
	public synchronized void merge(String standbyServerName) {
		for (ConnectionFactoryInfo info : facilities.values()) {
			info.getServers().add(standbyServerName);
		}
	}

	/**
	 * Adds the servers of the peer's factories; a factory this server lacks is added as it is.
	 */
	public synchronized void merge(ConnectionFactoryConfig config) {
		if (config == null) {
			return;
		}
		for (ConnectionFactoryInfo info : config.facilities.values()) {
			ConnectionFactoryInfo local = facilities.get(info.getName());
			if (local == null) {
				facilities.put(info.getName(), info);
			} else {
				local.getServers().addAll(info.getServers());
			}
		}
	}

	@Override
	public synchronized String toString() {
		return facilities.values().toString();
	}
}
