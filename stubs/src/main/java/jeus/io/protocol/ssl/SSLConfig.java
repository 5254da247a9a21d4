// Stand-in for the host application server's SSL settings of a connection. The transport stand-in
// then uses the JVM's default SSL socket factory, set up by the javax.net.ssl system properties.
package jeus.io.protocol.ssl;

public class SSLConfig {
	private boolean useClientMode;

	public static SSLConfig createWithSystemProperties() {
		return new SSLConfig();
	}

	public boolean isUseClientMode() {
		return useClientMode;
	}

	public void setUseClientMode(boolean useClientMode) {
		this.useClientMode = useClientMode;
	}
}
