/*
 * Holds the multicast settings that send and receive entries share and turns them into a UDP
 * transport config. Subclasses call getMulticastConfig from their init, and getEntryKey identifies
 * the address and port pair.
 */
package jeus.jms.common.comm;

import jeus.jms.common.JMSBaseEntry;
import jeus.jms.common.util.SerialExecutor;
import jeus.transport.TransportException;
import jeus.transport.udp.UDPTransportConfig;
import jeus.transport.udp.UDPTransportFactory;

public abstract class JMSMulticastBaseEntry extends JMSBaseEntry implements JMSMulticastEntry {
	private final String multicastAddress;
	private final int multicastPort;
	private final int bufferSize;
	private final int threadPoolMinSize;
	private final int threadPoolMaxSize;
	/**
	 * Built once in the constructor and never changed.
	 */
	private final String entryKey;

	protected JMSMulticastBaseEntry(String name, String multicastAddress, int multicastPort, int bufferSize, int threadPoolMinSize, int threadPoolMaxSize) {
		// Passes null to JMSBaseEntry, then sets the inherited name directly.
		super(null);
		this.threadPoolMinSize = threadPoolMinSize;
		this.threadPoolMaxSize = threadPoolMaxSize;
		this.name = name;
		this.multicastAddress = multicastAddress;
		this.multicastPort = multicastPort;
		this.bufferSize = bufferSize;
		// The address and port are joined with no separator, the same form getEntry in
		// JMSMulticastReceiveEntry uses to build its map key.
		this.entryKey = multicastAddress + multicastPort;
	}

	/**
	 * Each call creates a new config from the factory and copies the name, host, port, buffer size
	 * and thread pool bounds into it.
	 */
	protected UDPTransportConfig getMulticastConfig(UDPTransportFactory factory) throws TransportException {
		UDPTransportConfig config = (UDPTransportConfig) factory.createTransportConfig();

		config.setName(name);
		config.setHost(multicastAddress);
		config.setPort(multicastPort);
		config.setBufferSize(bufferSize);
		config.setThreadpoolMinPoolSize(threadPoolMinSize);
		config.setThreadpoolMaxPoolSize(threadPoolMaxSize);

		return config;
	}

	protected String getEntryKey() {
		return entryKey;
	}

	/**
	 * Multicast entries do not provide a serial executor, so this always throws.
	 */
	public SerialExecutor getExecutor() {
		throw new UnsupportedOperationException("not used");
	}
}
