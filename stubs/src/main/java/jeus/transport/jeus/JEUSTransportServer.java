// Stand-in for the host application server's TCP transport server: takes the connections whose
// handshake names its virtual id from the shared listener on its port (made if none listens).
package jeus.transport.jeus;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;

import jeus.io.impl.nio.NIOSelector;
import jeus.net.SocketIDFactory;
import jeus.transport.TransportAcceptListener;
import jeus.transport.TransportException;
import jeus.transport.TransportServer;
import jeus.transport.unification.UnifiedTransportServer;

public class JEUSTransportServer implements TransportServer {
	private final JEUSTransportConfig config;
	private final SocketIDFactory socketIDFactory;
	private volatile TransportAcceptListener acceptListener;
	private UnifiedTransportServer unified;
	private boolean ownsUnified;
	private volatile boolean running;

	JEUSTransportServer(JEUSTransportConfig config) throws TransportException {
		this.config = config;
		this.socketIDFactory = JEUSTransport.load(config.getSocketIDFactory(), SocketIDFactory.class);
	}

	@Override
	public void setAcceptListener(TransportAcceptListener listener) {
		this.acceptListener = listener;
	}

	@Override
	public synchronized void start() throws TransportException {
		if (running)
			return;
		unified = UnifiedTransportServer.findByPort(config.getPort());
		ownsUnified = unified == null;
		try {
			if (ownsUnified)
				unified = UnifiedTransportServer.create(config.getName(), config.getHost(), config.getPort());
		} catch (IOException e) {
			throw new TransportException("Binding " + config.getHost() + ":" + config.getPort() + " failed.", e);
		}
		if (!unified.register(config.getVirtualID(), this))
			throw new TransportException("The virtual id " + config.getVirtualID() + " is taken on port " + config.getPort() + ".");
		running = true;
	}

	@Override
	public synchronized void preStop() {
		if (unified != null)
			unified.deregister(config.getVirtualID(), this);
	}

	@Override
	public synchronized void stop() {
		preStop();
		if (ownsUnified && unified != null)
			unified.close();
		unified = null;
		running = false;
	}

	@Override
	public boolean isRunning() {
		return running;
	}

	/** Called by the shared listener with a connection that hand-shook with this virtual id. */
	public void accepted(SocketChannel channel, boolean nio, NIOSelector selector) throws IOException {
		InetSocketAddress peer = (InetSocketAddress) channel.socket().getRemoteSocketAddress();
		String host = peer.getAddress().getHostAddress();
		JEUSTransport transport = new JEUSTransport(config, channel, nio, selector,
				JEUSTransport.socketID(socketIDFactory, host, peer.getPort(), config.getVirtualID()));
		TransportAcceptListener listener = acceptListener;
		if (listener == null)
			transport.stop();
		else
			listener.onAccept(this, transport);
	}

	@Override
	public String toString() {
		return config.getName();
	}
}
