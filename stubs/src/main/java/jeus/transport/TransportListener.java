// Stand-in for the host application server's transport layer: receives what a transport reads, in order, and the loss of the connection.
package jeus.transport;

public interface TransportListener {
	void onMessage(Transport transport, Object message) throws Exception;

	void onException(Transport transport, Exception exception);
}
