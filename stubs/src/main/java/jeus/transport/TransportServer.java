// Stand-in for the host application server's transport layer: accepts connections.
package jeus.transport;

public interface TransportServer {
	void setAcceptListener(TransportAcceptListener listener);

	void start() throws TransportException;

	/** Stops accepting; open connections stay. */
	void preStop();

	void stop();

	boolean isRunning();
}
