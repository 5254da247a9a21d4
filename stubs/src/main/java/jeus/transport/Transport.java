// Stand-in for the host application server's transport layer: one connection.
package jeus.transport;

public interface Transport {
	void start() throws TransportException;

	void stop();

	/** Sends the given objects, then stops. */
	@Deprecated
	void stop(Object[] lastMessages);

	boolean isRunning();

	boolean isConnected();

	void setTransportListener(TransportListener listener);

	String getRemoteAddress();
}
