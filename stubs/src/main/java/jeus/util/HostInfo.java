// Stand-in for the host application server's host/port pair of a server.
package jeus.util;

public class HostInfo {
	private final String host;
	private final int port;

	public HostInfo(String host, int port) {
		this.host = host;
		this.port = port;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	@Override
	public String toString() {
		return host + ":" + port;
	}
}
