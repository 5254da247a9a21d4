// Stand-in for the host application server's transport layer: a listener of a UDP receiver, told of datagrams it failed to handle.
package jeus.transport;

public interface MulticastTransportListener extends TransportListener {
	void onFailedMessage(Transport transport, TransportException e);
}
