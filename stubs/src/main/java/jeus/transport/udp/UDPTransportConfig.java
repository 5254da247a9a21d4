// Stand-in for the host application server's settings of a UDP (multicast) transport.
package jeus.transport.udp;

import jeus.transport.TransportConfig;

public class UDPTransportConfig extends TransportConfig {
	private int bufferSize;
	private int threadpoolMinPoolSize;
	private int threadpoolMaxPoolSize;

	public int getBufferSize() {
		return bufferSize;
	}

	/** The largest datagram received; 0 or less for the largest UDP allows. */
	public void setBufferSize(int bufferSize) {
		this.bufferSize = bufferSize;
	}

	public int getThreadpoolMinPoolSize() {
		return threadpoolMinPoolSize;
	}

	public void setThreadpoolMinPoolSize(int size) {
		this.threadpoolMinPoolSize = size;
	}

	public int getThreadpoolMaxPoolSize() {
		return threadpoolMaxPoolSize;
	}

	/** Datagrams are handed on, in order, by the receiving thread; the pool sizes are kept only. */
	public void setThreadpoolMaxPoolSize(int size) {
		this.threadpoolMaxPoolSize = size;
	}
}
