// Stand-in for the host application server's description of a JMS connection factory declared in
// an application's naming environment.
package jeus.container.namingenv;

public class JmsConnectionFactoryInfo extends ResourceInfo {
	private final String interfaceName;
	private final boolean transactional;
	private final int maxThread;
	private final String clientID;

	public JmsConnectionFactoryInfo(String interfaceName, boolean transactional, int maxThread, String clientID) {
		this.interfaceName = interfaceName;
		this.transactional = transactional;
		this.maxThread = maxThread;
		this.clientID = clientID;
	}

	public String getInterfaceName() {
		return interfaceName;
	}

	public boolean isTransactional() {
		return transactional;
	}

	public int getMaxThread() {
		return maxThread;
	}

	public String getClientID() {
		return clientID;
	}
}
