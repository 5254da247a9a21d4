// Stand-in for the host application server's TCP connection. A blocking connection reads on its
// own thread and hands each packet on from there; a non-blocking one is read by an NIOSelector
// and its packets are handed on, in order, by a pool thread. The packet framing and the handshake
// id come from the plug-ins named in the configuration.
package jeus.transport.jeus;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import jeus.io.handler.StreamContentHandler;
import jeus.io.handler.StreamContentHandlerCreatorFactory;
import jeus.io.impl.nio.NIOSelector;
import jeus.net.SocketID;
import jeus.net.SocketIDFactory;
import jeus.transport.MessageTransport;
import jeus.transport.TransportException;
import jeus.transport.TransportListener;

/**
 * A transport holds one Link at a time: connect closes any previous link, reading begins only once
 * start has run, and stop closes the link and wakes any thread waiting to dispatch. Incoming bytes
 * collect in the link's buffer, which decode splits with the configured StreamContentHandler and
 * doubles when a partial packet fills it. Each packet waits, a second at a time, for a listener
 * while the transport is started and connected, and only the current link reports its loss, at
 * most once. Writes are serialized on writeLock; a stalled non-blocking write polls its own
 * selector each second until the channel drains or closes. Worker pools are shared per pool-name
 * property and run daemon threads.
 */
public class JEUSTransport implements MessageTransport {
	/** The first int of a handshake, followed by the virtual id (UTF); the answer is 1 or 0. */
	public static final int HANDSHAKE = 0x4A455553;
	private static final int TIMEOUT = 10000;
	private static final Logger logger = Logger.getLogger(JEUSTransport.class.getName());
	private static final ConcurrentMap<String, ExecutorService> pools = new ConcurrentHashMap<String, ExecutorService>();
	private static NIOSelector clientSelector;

	private final JEUSTransportConfig config;
	private final StreamContentHandler handler;
	private final SocketIDFactory socketIDFactory;
	private final ExecutorService pool;
	private final Object writeLock = new Object();
	private volatile TransportListener listener;
	private volatile Link link;
	private volatile boolean started;

	JEUSTransport(JEUSTransportConfig config) throws TransportException {
		this.config = config;
		this.handler = load(config.getStreamContentHandlerCreatorFactory(), StreamContentHandlerCreatorFactory.class).createHandler();
		this.socketIDFactory = load(config.getSocketIDFactory(), SocketIDFactory.class);
		String poolName = config.getProperty("pool-name");
		this.pool = pool(poolName == null ? "JEUSTransport" : poolName);
	}

	/** The server side of an accepted connection that has hand-shaken. */
	JEUSTransport(JEUSTransportConfig config, SocketChannel channel, boolean nio, NIOSelector selector, SocketID remote)
			throws IOException {
		this(config);
		if (nio) {
			channel.configureBlocking(false);
			link = new NioLink(channel, selector, remote);
		} else {
			link = new BlockingLink(channel.socket(), channel, remote);
		}
	}

	static <T> T load(String className, Class<T> type) throws TransportException {
		if (className == null)
			throw new TransportException("No " + type.getSimpleName() + " is configured.");
		try {
			return type.cast(Class.forName(className, true, JEUSTransport.class.getClassLoader()).newInstance());
		} catch (Exception e) {
			throw new TransportException("Loading " + className + " failed.", e);
		}
	}

	static SocketID socketID(SocketIDFactory factory, String host, int port, String virtualID) {
		return factory.createSocketID(host, port, virtualID);
	}

	private static ExecutorService pool(final String name) {
		ExecutorService pool = pools.get(name);
		if (pool == null) {
			final AtomicInteger count = new AtomicInteger();
			pool = Executors.newCachedThreadPool(new ThreadFactory() {
				@Override
				public Thread newThread(Runnable r) {
					Thread thread = new Thread(r, name + "-" + count.incrementAndGet());
					thread.setDaemon(true);
					return thread;
				}
			});
			ExecutorService old = pools.putIfAbsent(name, pool);
			if (old != null) {
				pool.shutdown();
				pool = old;
			}
		}
		return pool;
	}

	private static synchronized NIOSelector clientSelector() throws IOException {
		if (clientSelector == null)
			clientSelector = new NIOSelector("JEUSTransport-ClientSelector");
		return clientSelector;
	}

	@Override
	public void connect(SocketID target) throws TransportException {
		SocketID id = socketID(socketIDFactory, target.getHost(), target.getBasePort(), target.getVirtualID());
		Link old = link;
		if (old != null)
			old.close();
		InetSocketAddress address = new InetSocketAddress(id.getHost(), id.getBasePort());
		Link connected;
		try {
			if (config.getIoType() == IoType.NON_BLOCKING && config.getSSLConfig() == null) {
				SocketChannel channel = SocketChannel.open();
				try {
					channel.socket().connect(address, TIMEOUT);
					handshake(channel.socket(), id.getVirtualID());
					channel.configureBlocking(false);
				} catch (IOException e) {
					channel.close();
					throw e;
				}
				connected = new NioLink(channel, clientSelector(), id);
			} else {
				Socket socket = config.getSSLConfig() == null ? new Socket() : SSLSocketFactory.getDefault().createSocket();
				try {
					if (socket instanceof SSLSocket)
						((SSLSocket) socket).setUseClientMode(config.getSSLConfig().isUseClientMode());
					socket.connect(address, TIMEOUT);
					handshake(socket, id.getVirtualID());
				} catch (IOException e) {
					socket.close();
					throw e;
				}
				connected = new BlockingLink(socket, null, id);
			}
		} catch (TransportException e) {
			throw e;
		} catch (IOException e) {
			throw new TransportException("Connecting to " + id + " failed.", e);
		}
		link = connected;
		if (started)
			connected.startReading();
	}

	private static void handshake(Socket socket, String virtualID) throws IOException {
		socket.setSoTimeout(TIMEOUT);
		DataOutputStream out = new DataOutputStream(socket.getOutputStream());
		out.writeInt(HANDSHAKE);
		out.writeUTF(virtualID == null ? "" : virtualID);
		out.flush();
		if (socket.getInputStream().read() != 1)
			throw new TransportException("The listener at " + socket.getRemoteSocketAddress() + " refused the virtual id " + virtualID + ".");
		socket.setSoTimeout(0);
	}

	/** Reads the handshake of an accepted socket: the virtual id, null for none. */
	public static String readHandshake(Socket socket) throws IOException {
		socket.setSoTimeout(TIMEOUT);
		DataInputStream in = new DataInputStream(socket.getInputStream());
		if (in.readInt() != HANDSHAKE)
			throw new TransportException("No handshake from " + socket.getRemoteSocketAddress() + ".");
		String virtualID = in.readUTF();
		socket.setSoTimeout(0);
		return virtualID.length() == 0 ? null : virtualID;
	}

	@Override
	public void start() throws TransportException {
		started = true;
		Link current = link;
		if (current != null)
			current.startReading();
	}

	@Override
	public void stop() {
		started = false;
		Link current = link;
		if (current != null)
			current.close();
		synchronized (this) {
			notifyAll();
		}
	}

	@Override
	@Deprecated
	public void stop(Object[] lastMessages) {
		for (Object message : lastMessages) {
			try {
				oneway(message);
			} catch (IOException ignored) {
				// stopping anyway
			}
		}
		stop();
	}

	@Override
	public boolean isRunning() {
		return started && isConnected();
	}

	@Override
	public boolean isConnected() {
		Link current = link;
		return current != null && !current.closed.get();
	}

	@Override
	public synchronized void setTransportListener(TransportListener listener) {
		this.listener = listener;
		notifyAll();
	}

	@Override
	public String getRemoteAddress() {
		Link current = link;
		return current == null ? null : current.remote.toString();
	}

	@Override
	public void oneway(Object message) throws TransportException {
		Link current = link;
		if (current == null || current.closed.get())
			throw new TransportException("The transport " + this + " is not connected.");
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream(512);
			handler.write(message, bytes);
			synchronized (writeLock) {
				current.write(bytes.toByteArray());
			}
		} catch (TransportException e) {
			throw e;
		} catch (IOException e) {
			throw new TransportException("Sending " + message + " failed.", e);
		}
	}

	// a packet waits for a listener: the acceptor sets one right after start
	private void dispatch(Object message) {
		TransportListener current;
		synchronized (this) {
			while ((current = listener) == null && started && isConnected()) {
				try {
					wait(1000);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return;
				}
			}
		}
		if (current == null)
			return;
		try {
			current.onMessage(this, message);
		} catch (Throwable t) {
			logger.log(Level.WARNING, "Handling a packet from " + getRemoteAddress() + " failed.", t);
		}
	}

	// a stopped transport reports no loss, also one read before it stopped
	private void lost(Link lostLink, Exception cause) {
		TransportListener current = listener;
		if (link == lostLink && started && current != null)
			current.onException(this, cause);
	}

	@Override
	public String toString() {
		return (config.getName() == null ? "JEUSTransport" : config.getName()) + "[" + getRemoteAddress() + "]";
	}

	private abstract class Link {
		final SocketID remote;
		final AtomicBoolean closed = new AtomicBoolean(false);
		final AtomicBoolean reading = new AtomicBoolean(false);
		ByteBuffer in = ByteBuffer.allocate(8192);

		Link(SocketID remote) {
			this.remote = remote;
		}

		abstract void startReading();

		abstract void write(byte[] data) throws IOException;

		abstract void closeSocket();

		void close() {
			if (closed.compareAndSet(false, true))
				closeSocket();
		}

		/** The whole packets read so far. */
		List<Object> decode() throws IOException {
			List<Object> packets = new ArrayList<Object>();
			in.flip();
			try {
				Object packet;
				while (in.hasRemaining() && (packet = handler.read(in)) != null)
					packets.add(packet);
			} finally {
				in.compact();
			}
			if (!in.hasRemaining()) {
				ByteBuffer bigger = ByteBuffer.allocate(in.capacity() * 2);
				in.flip();
				bigger.put(in);
				in = bigger;
			}
			return packets;
		}

		/** Reports the loss of the connection once, and not after a local close. */
		boolean failed() {
			if (!closed.compareAndSet(false, true))
				return false;
			closeSocket();
			return true;
		}
	}

	// over a channel, reads and writes go to the channel, which lets them run at the same time
	private class BlockingLink extends Link implements Runnable {
		private final Socket socket;
		private final SocketChannel channel;

		BlockingLink(Socket socket, SocketChannel channel, SocketID remote) {
			super(remote);
			this.socket = socket;
			this.channel = channel;
		}

		@Override
		void startReading() {
			if (!reading.compareAndSet(false, true))
				return;
			Thread thread = new Thread(this, "JEUSTransport-Reader[" + remote + "]");
			thread.setDaemon(true);
			thread.start();
		}

		@Override
		public void run() {
			try {
				InputStream input = channel == null ? socket.getInputStream() : null;
				while (!closed.get()) {
					int n;
					if (channel != null) {
						n = channel.read(in);
					} else {
						n = input.read(in.array(), in.arrayOffset() + in.position(), in.remaining());
						if (n > 0)
							in.position(in.position() + n);
					}
					if (n < 0)
						throw new EOFException("The connection was closed by " + remote + ".");
					for (Object packet : decode())
						dispatch(packet);
				}
			} catch (Exception e) {
				if (failed())
					lost(this, e);
			}
		}

		@Override
		void write(byte[] data) throws IOException {
			if (channel != null) {
				ByteBuffer buffer = ByteBuffer.wrap(data);
				while (buffer.hasRemaining())
					channel.write(buffer);
			} else {
				OutputStream out = socket.getOutputStream();
				out.write(data);
				out.flush();
			}
		}

		@Override
		void closeSocket() {
			try {
				socket.close();
			} catch (IOException ignored) {
				// closed anyway
			}
		}
	}

	private class NioLink extends Link implements NIOSelector.ReadyHandler {
		private final SocketChannel channel;
		private final NIOSelector selector;
		private final Queue<Runnable> inbox = new ConcurrentLinkedQueue<Runnable>();
		private final AtomicBoolean draining = new AtomicBoolean(false);
		private Selector writeSelector;

		NioLink(SocketChannel channel, NIOSelector selector, SocketID remote) {
			super(remote);
			this.channel = channel;
			this.selector = selector;
		}

		@Override
		void startReading() {
			if (reading.compareAndSet(false, true))
				selector.register(channel, SelectionKey.OP_READ, this);
		}

		@Override
		public void ready(SelectionKey key) {
			try {
				if (channel.read(in) < 0)
					throw new EOFException("The connection was closed by " + remote + ".");
				for (final Object packet : decode()) {
					post(new Runnable() {
						@Override
						public void run() {
							dispatch(packet);
						}
					});
				}
			} catch (final Exception e) {
				key.cancel();
				if (failed()) {
					post(new Runnable() {
						@Override
						public void run() {
							lost(NioLink.this, e);
						}
					});
				}
			}
		}

		// packets are handed on one at a time, in the order read
		private void post(Runnable task) {
			inbox.add(task);
			if (draining.compareAndSet(false, true))
				pool.execute(new Runnable() {
					@Override
					public void run() {
						drain();
					}
				});
		}

		private void drain() {
			while (true) {
				Runnable task = inbox.poll();
				if (task == null) {
					draining.set(false);
					if (inbox.isEmpty() || !draining.compareAndSet(false, true))
						return;
					continue;
				}
				task.run();
			}
		}

		@Override
		void write(byte[] data) throws IOException {
			ByteBuffer buffer = ByteBuffer.wrap(data);
			while (buffer.hasRemaining()) {
				if (closed.get())
					throw new EOFException("The connection to " + remote + " is closed.");
				if (channel.write(buffer) == 0) {
					if (writeSelector == null) {
						writeSelector = Selector.open();
						channel.register(writeSelector, SelectionKey.OP_WRITE);
					}
					writeSelector.select(1000);
					writeSelector.selectedKeys().clear();
				}
			}
		}

		@Override
		void closeSocket() {
			try {
				channel.close();
				// a writer waiting on writeSelector sees the close within a second
				synchronized (writeLock) {
					if (writeSelector != null)
						writeSelector.close();
				}
			} catch (IOException ignored) {
				// closed anyway
			}
		}
	}
}
