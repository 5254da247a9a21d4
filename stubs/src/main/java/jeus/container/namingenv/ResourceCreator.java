// Stand-in for the host application server's plug-in that creates the resources of an
// application's naming environment. Outside a server, a creator reaches the server's MBeans at
// the JMX address given by the settings jeus.jmx.host (default localhost) and jeus.jmx.port.
package jeus.container.namingenv;

import jeus.util.HostInfo;

public abstract class ResourceCreator {
	public abstract void createResource(String name, ResourceInfo info) throws EnvironmentException;

	public abstract void removeResource(String name);

	protected HostInfo getHostInfo() {
		return new HostInfo(System.getProperty("jeus.jmx.host", "localhost"), Integer.getInteger("jeus.jmx.port", 0));
	}
}
