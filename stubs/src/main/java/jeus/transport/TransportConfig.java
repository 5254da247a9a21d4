// Stand-in for the host application server's transport layer: the settings of a transport.
package jeus.transport;

import java.util.Properties;

/**
 * Plain holder: unset name and host read null, port zero, properties null.
 */
public class TransportConfig {
	private String name;
	private String host;
	private int port;
	private final Properties properties = new Properties();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void setProperty(String key, String value) {
		properties.setProperty(key, value);
	}

	public String getProperty(String key) {
		return properties.getProperty(key);
	}
}
