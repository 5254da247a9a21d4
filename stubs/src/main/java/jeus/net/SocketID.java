// Stand-in for the host application server's socket identity: host, base port and, for a
// listener shared by several channels, the virtual id of the channel.
package jeus.net;

public class SocketID {
	private final String host;
	private final int basePort;
	private final String virtualID;

	public SocketID(String host, int basePort) {
		this(host, basePort, null);
	}

	public SocketID(String host, int basePort, String virtualID) {
		this.host = host;
		this.basePort = basePort;
		this.virtualID = virtualID;
	}

	public String getHost() {
		return host;
	}

	public int getBasePort() {
		return basePort;
	}

	public String getVirtualID() {
		return virtualID;
	}

	@Override
	public String toString() {
		return host + ":" + basePort + (virtualID == null ? "" : "/" + virtualID);
	}
}
