// Stand-in for the host application server's shared listener: one TCP port whose connections
// name, in their handshake, the virtual id of the channel (JEUSTransportServer) that takes them.
// It also owns the NIOSelector that reads its non-blocking connections and runs custom events.
package jeus.transport.unification;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import jeus.io.impl.nio.NIOSelector;
import jeus.transport.jeus.JEUSTransport;
import jeus.transport.jeus.JEUSTransportServer;

public class UnifiedTransportServer {
	private static final Logger logger = Logger.getLogger(UnifiedTransportServer.class.getName());
	private static final ConcurrentMap<String, UnifiedTransportServer> servers = new ConcurrentHashMap<String, UnifiedTransportServer>();
	private static final String NO_VIRTUAL_ID = "";

	private final String name;
	private final UnifiedTransportConfig config = new UnifiedTransportConfig();
	private final ServerSocketChannel serverChannel;
	private final InetSocketAddress address;
	private final NIOSelector selector;
	private final ConcurrentMap<String, JEUSTransportServer> channels = new ConcurrentHashMap<String, JEUSTransportServer>();
	private volatile boolean open = true;

	private UnifiedTransportServer(String name, String host, int port) throws IOException {
		this.name = name;
		serverChannel = ServerSocketChannel.open();
		try {
			serverChannel.socket().setReuseAddress(true);
			serverChannel.socket().bind(host == null ? new InetSocketAddress(port) : new InetSocketAddress(host, port));
			selector = new NIOSelector(name + "-Selector");
		} catch (IOException e) {
			serverChannel.close();
			throw e;
		}
		address = (InetSocketAddress) serverChannel.socket().getLocalSocketAddress();
		Thread acceptor = new Thread(new Runnable() {
			@Override
			public void run() {
				acceptLoop();
			}
		}, name + "-Acceptor");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	/** Binds host:port (port 0 picks a free one) and accepts at once. */
	public static UnifiedTransportServer create(String name, String host, int port) throws IOException {
		UnifiedTransportServer server = new UnifiedTransportServer(name, host, port);
		if (servers.putIfAbsent(name, server) != null) {
			server.close();
			throw new IOException("A listener named " + name + " exists.");
		}
		return server;
	}

	public static UnifiedTransportServer getUnifiedTransportServer(String name) {
		return name == null ? null : servers.get(name);
	}

	/** The open listener on the port, or null. */
	public static UnifiedTransportServer findByPort(int port) {
		for (UnifiedTransportServer server : servers.values()) {
			if (server.open && server.address.getPort() == port)
				return server;
		}
		return null;
	}

	public InetSocketAddress getAddress() {
		return address;
	}

	public UnifiedTransportConfig getConfig() {
		return config;
	}

	public NIOSelector getSelector() {
		return selector;
	}

	/** Returns false if another server holds the virtual id. */
	public boolean register(String virtualID, JEUSTransportServer server) {
		JEUSTransportServer old = channels.putIfAbsent(virtualID == null ? NO_VIRTUAL_ID : virtualID, server);
		return old == null || old == server;
	}

	public void deregister(String virtualID, JEUSTransportServer server) {
		channels.remove(virtualID == null ? NO_VIRTUAL_ID : virtualID, server);
	}

	/** Stops accepting and frees the port; connections already handed on stay open. */
	public void close() {
		open = false;
		servers.remove(name, this);
		try {
			serverChannel.close();
		} catch (IOException ignored) {
			// closed anyway
		}
		selector.close();
	}

	private void acceptLoop() {
		while (open) {
			try {
				final SocketChannel channel = serverChannel.accept();
				Thread shaker = new Thread(new Runnable() {
					@Override
					public void run() {
						handOn(channel);
					}
				}, name + "-Handshake");
				shaker.setDaemon(true);
				shaker.start();
			} catch (IOException e) {
				if (open)
					logger.log(Level.WARNING, "Accepting on " + address + " failed.", e);
			}
		}
	}

	// reads the handshake and hands the connection to the channel it names, or refuses it
	private void handOn(SocketChannel channel) {
		Socket socket = channel.socket();
		try {
			String virtualID = JEUSTransport.readHandshake(socket);
			JEUSTransportServer server = channels.get(virtualID == null ? NO_VIRTUAL_ID : virtualID);
			OutputStream out = socket.getOutputStream();
			if (server == null) {
				out.write(0);
				out.flush();
				channel.close();
				return;
			}
			out.write(1);
			out.flush();
			server.accepted(channel, config.getIoType() == UnifiedTransportIoType.NON_BLOCKING, selector);
		} catch (IOException e) {
			try {
				channel.close();
			} catch (IOException ignored) {
				// closed anyway
			}
		}
	}

	@Override
	public String toString() {
		return name + "[" + address + "]";
	}
}
