// Stand-in for the host application server's plug-in that makes the id a connection presents in
// its handshake (the transport loads it by the class name set in its configuration).
package jeus.net;

public interface SocketIDFactory {
	SocketID createSocketID(String host, int port, String virtualID);
}
