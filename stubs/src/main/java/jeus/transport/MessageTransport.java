// Stand-in for the host application server's transport layer: a connection that sends whole messages.
package jeus.transport;

import jeus.net.SocketID;

public interface MessageTransport extends Transport {
	/** Opens the connection to the target and hand-shakes with its virtual id. */
	void connect(SocketID target) throws TransportException;

	void oneway(Object message) throws TransportException;
}
