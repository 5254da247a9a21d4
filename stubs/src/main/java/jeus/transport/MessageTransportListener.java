// Stand-in for the host application server's transport layer: a listener of a message transport.
package jeus.transport;

public interface MessageTransportListener extends TransportListener {
	Object onRequest(Transport transport, Request request) throws Exception;
}
