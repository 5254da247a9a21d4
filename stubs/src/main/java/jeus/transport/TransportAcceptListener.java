// Stand-in for the host application server's transport layer: told of each connection a transport server accepts.
package jeus.transport;

public interface TransportAcceptListener {
	void onAccept(TransportServer server, Transport transport);
}
