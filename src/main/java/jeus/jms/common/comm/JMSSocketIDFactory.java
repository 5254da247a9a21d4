package jeus.jms.common.comm;

import jeus.net.SocketID;
import jeus.net.SocketIDFactory;

/**
 * The handshake id of JMS connections, loaded by the transport by its class name: the host and
 * port of the service channel, and its virtual id (the channel's name), which the shared listener
 * uses to hand the connection to that channel.
 */
public class JMSSocketIDFactory implements SocketIDFactory {
	@Override
	public SocketID createSocketID(String host, int port, String virtualID) {
		return new SocketID(host, port, virtualID);
	}
}
