package jeus.jms.server.cluster.config;

import java.io.Serializable;
import java.util.Set;
import java.util.TreeSet;

import jeus.jms.server.config.JMSConfig;

/**
 * A connection factory and the cluster servers known to offer it. The factory object itself stays
 * on its own server.
 */
public class ConnectionFactoryInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String name;
	private final transient Object factory;
	private final Set<String> servers = new TreeSet<String>();

	public ConnectionFactoryInfo(String name, Object factory) {
		this.name = name;
		this.factory = factory;
		this.servers.add(JMSConfig.getServerName());
	}

	public String getName() {
		return name;
	}

	public Object getFactory() {
		return factory;
	}

	public Set<String> getServers() {
		return servers;
	}

	@Override
	public String toString() {
		return name + servers;
	}
}
