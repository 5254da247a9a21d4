/*
 * Stand-in for the host's service-cluster framework (group membership, leader election and group
 * messaging), for the servers of one machine. A member listens on a free port of the loopback and
 * writes that port into a file named after itself in the group's directory; a newcomer connects to
 * each member found there, so members see each other over TCP whether they run in other JVMs or
 * under other class loaders. The leader is the oldest living member. A member that leaves says so
 * before it closes its connections; a connection that ends without that is the member's failure.
 * Messages and membership events are delivered on a pool of daemon threads; the messages of one
 * member in the order it sent them.
 */
package jeus.scf;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

import jeus.net.SocketID;
import jeus.scf.event.Fail;
import jeus.scf.event.Join;
import jeus.scf.event.LeaderChange;
import jeus.scf.event.Leave;
import jeus.scf.listener.FinegrainedMembershipListener;
import jeus.scf.listener.MessageListener;

public class SCFContext {
	private static final byte MESSAGE = 1;
	private static final byte LEAVE = 2;
	private static final int TIMEOUT = 3000;
	private static final Map<String, SCFContext> joined = new HashMap<String, SCFContext>();

	private static final ExecutorService delivery = Executors.newCachedThreadPool(r -> {
		Thread thread = new Thread(r, "SCF-delivery");
		thread.setDaemon(true);
		return thread;
	});

	private final String group;
	private final long since = System.currentTimeMillis();
	private final ServerSocket server;
	private final MemberInfo myInfo;
	private final File file;
	private final List<Object> listeners = new CopyOnWriteArrayList<Object>();
	/** The other living members by name, each with the connection this one writes to. */
	private final Map<String, Link> members = new HashMap<String, Link>();
	/** Every connection, a second one of a pair that connected at once included. */
	private final Set<Link> links = new HashSet<Link>();
	private MemberInfo leader;
	private boolean left;

	/** A connection to a member, and what the member told of itself when it connected. */
	private final class Link {
		final Socket socket;
		final DataOutputStream out;
		MemberInfo info;
		long since;
		boolean leaving;

		Link(Socket socket) throws IOException {
			this.socket = socket;
			this.out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
		}

		synchronized void write(byte type, String component, byte[] data) throws IOException {
			out.writeByte(type);
			if (type == MESSAGE) {
				out.writeUTF(component);
				out.writeInt(data.length);
				out.write(data);
			}
			out.flush();
		}

		boolean olderThan(MemberInfo other, long otherSince) {
			return since < otherSince || since == otherSince && info.getName().compareTo(other.getName()) < 0;
		}
	}

	private SCFContext(String group, String member, File directory) throws IOException {
		this.group = group;
		server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		myInfo = new MemberInfo(member, new SocketID(server.getInetAddress().getHostAddress(), server.getLocalPort(), member));
		leader = myInfo;
		file = new File(directory, member);
		Thread acceptor = new Thread(this::accept, "SCF-acceptor-" + member);
		acceptor.setDaemon(true);
		acceptor.start();
		directory.mkdirs();
		File written = new File(directory, member + ".new");
		Files.write(written.toPath(), String.valueOf(server.getLocalPort()).getBytes(StandardCharsets.UTF_8));
		Files.move(written.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		File[] others = directory.listFiles();
		for (File other : others == null ? new File[0] : others) {
			if (!other.getName().equals(member) && !other.getName().endsWith(".new")) {
				connect(other);
			}
		}
	}

	/**
	 * The context of the member in the group, joining it on the first call: the members listed in
	 * the group's directory under the given one are told of the newcomer.
	 */
	public static SCFContext join(String group, String member, File directory) throws IOException {
		synchronized (joined) {
			SCFContext context = joined.get(group);
			if (context == null) {
				context = new SCFContext(group, member, new File(directory, group));
				joined.put(group, context);
			}
			return context;
		}
	}

	/**
	 * The member of this JVM in the group, or null when none has joined it.
	 */
	public static SCFContext find(String group) {
		synchronized (joined) {
			return joined.get(group);
		}
	}

	/**
	 * Every member of this JVM leaves its group: the others see it leave, not fail.
	 */
	public static void leaveAll() {
		List<SCFContext> contexts;
		synchronized (joined) {
			contexts = new ArrayList<SCFContext>(joined.values());
			joined.clear();
		}
		for (SCFContext context : contexts) {
			context.leave();
		}
	}

	private void leave() {
		List<Link> all;
		synchronized (this) {
			left = true;
			all = new ArrayList<Link>(links);
			members.clear();
		}
		file.delete();
		close(server);
		for (Link link : all) {
			try {
				link.write(LEAVE, null, null);
			} catch (IOException e) {
				// gone already
			}
			close(link.socket);
		}
	}

	private void connect(File member) {
		Socket socket = new Socket();
		try {
			int port = Integer.parseInt(new String(Files.readAllBytes(member.toPath()), StandardCharsets.UTF_8).trim());
			socket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), TIMEOUT);
			handshake(socket);
		} catch (IOException | NumberFormatException e) {
			// a member that has failed, or a file being written: not a living member
			close(socket);
		}
	}

	private void accept() {
		while (!server.isClosed()) {
			try {
				Socket socket = server.accept();
				delivery.execute(() -> {
					try {
						handshake(socket);
					} catch (IOException e) {
						close(socket);
					}
				});
			} catch (IOException e) {
				// closed by leave
			}
		}
	}

	/** Both ends tell the group, their name, since when they are members and their port. */
	private void handshake(Socket socket) throws IOException {
		socket.setSoTimeout(TIMEOUT);
		Link link = new Link(socket);
		synchronized (link) {
			link.out.writeUTF(group);
			link.out.writeUTF(myInfo.getName());
			link.out.writeLong(since);
			link.out.writeInt(server.getLocalPort());
			link.out.flush();
		}
		DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
		if (!group.equals(in.readUTF())) {
			throw new IOException("not a member of " + group);
		}
		String name = in.readUTF();
		link.since = in.readLong();
		link.info = new MemberInfo(name, new SocketID(myInfo.getAddress().getHost(), in.readInt(), name));
		socket.setSoTimeout(0);
		boolean newcomer;
		MemberInfo newLeader;
		synchronized (this) {
			if (left) {
				throw new IOException("left");
			}
			links.add(link);
			newcomer = !members.containsKey(name);
			if (newcomer) {
				members.put(name, link);
			}
			newLeader = electLeader();
		}
		Thread reader = new Thread(() -> read(link, in), "SCF-reader-" + name);
		reader.setDaemon(true);
		reader.start();
		if (newcomer && !link.olderThan(myInfo, since)) {
			Join join = new Join(link.info);
			notifyMembership(listener -> listener.memberJoined(join), newLeader);
		} else if (newLeader != null) {
			notifyMembership(null, newLeader);
		}
	}

	private void read(Link link, InputStream input) {
		DataInputStream in = new DataInputStream(input);
		try {
			while (true) {
				if (in.readByte() == LEAVE) {
					link.leaving = true;
					continue;
				}
				String component = in.readUTF();
				byte[] data = new byte[in.readInt()];
				in.readFully(data);
				deliver(link.info, component, data, true);
			}
		} catch (IOException e) {
			close(link.socket);
		}
		MemberInfo newLeader;
		synchronized (this) {
			links.remove(link);
			if (left || members.get(link.info.getName()) != link) {
				return;
			}
			members.remove(link.info.getName());
			newLeader = electLeader();
		}
		if (link.leaving) {
			Leave leave = new Leave(link.info);
			notifyMembership(listener -> listener.memberLeft(leave), newLeader);
		} else {
			Fail fail = new Fail(link.info);
			notifyMembership(listener -> listener.memberFailed(fail), newLeader);
		}
	}

	/** The oldest living member becomes the leader; returns it when it has changed, else null. */
	private MemberInfo electLeader() {
		MemberInfo oldest = myInfo;
		long oldestSince = since;
		for (Link link : members.values()) {
			if (link.olderThan(oldest, oldestSince)) {
				oldest = link.info;
				oldestSince = link.since;
			}
		}
		if (oldest.getName().equals(leader.getName())) {
			return null;
		}
		leader = oldest;
		return oldest;
	}

	private interface MembershipEvent {
		void notify(FinegrainedMembershipListener listener);
	}

	/** A new leader is told before the event that made it, in one task, so listeners see them in order. */
	private void notifyMembership(MembershipEvent event, MemberInfo newLeader) {
		delivery.execute(() -> {
			for (Object listener : listeners) {
				if (listener instanceof FinegrainedMembershipListener) {
					if (newLeader != null) {
						((FinegrainedMembershipListener) listener).leaderChanged(new LeaderChange(newLeader));
					}
					if (event != null) {
						event.notify((FinegrainedMembershipListener) listener);
					}
				}
			}
		});
	}

	/**
	 * In order, the reader of a member's connection hands the next message on only when the
	 * listeners are done with this one, or wait themselves (for a reply, which may come behind it).
	 */
	private void deliver(MemberInfo sender, String component, byte[] data, boolean inOrder) {
		UserMessage message = new UserMessage(sender, data);
		for (Object listener : listeners) {
			if (listener instanceof MessageListener && component.equals(((MessageListener) listener).getComponentName())) {
				AtomicReference<Thread> worker = new AtomicReference<Thread>();
				Future<?> call = delivery.submit(() -> {
					worker.set(Thread.currentThread());
					((MessageListener) listener).onMessage(message);
				});
				while (inOrder && !handedOn(call, worker.get())) {
				}
			}
		}
	}

	private static boolean handedOn(Future<?> call, Thread worker) {
		try {
			call.get(1, TimeUnit.MILLISECONDS);
			return true;
		} catch (TimeoutException e) {
			Thread.State state = worker == null ? null : worker.getState();
			return state == Thread.State.WAITING || state == Thread.State.TIMED_WAITING;
		} catch (InterruptedException | ExecutionException e) {
			return true;
		}
	}

	private static void close(Closeable closeable) {
		try {
			closeable.close();
		} catch (IOException e) {
			// closed anyway
		}
	}

	/**
	 * Sends to the listeners of the component on the target member, or on every other member when
	 * the target is null.
	 *
	 * @throws IOException when the target is not a living member
	 */
	public void sendMessage(String component, String target, byte[] data) throws IOException {
		if (myInfo.getName().equals(target)) {
			deliver(myInfo, component, data, false);
			return;
		}
		List<Link> targets = new ArrayList<Link>();
		synchronized (this) {
			if (target == null) {
				targets.addAll(members.values());
			} else if (members.containsKey(target)) {
				targets.add(members.get(target));
			} else {
				throw new IOException("The member '" + target + "' is not alive.");
			}
		}
		for (Link link : targets) {
			try {
				link.write(MESSAGE, component, data);
			} catch (IOException e) {
				if (target != null) {
					throw e;
				}
			}
		}
	}

	public void registerListener(Object listener) {
		listeners.add(listener);
	}

	public void deregisterListener(Object listener) {
		listeners.remove(listener);
	}

	/**
	 * @return the living members, this one included, in a new set
	 */
	public synchronized Set<String> getCurrentAliveMemberNames() {
		Set<String> names = new HashSet<String>(members.keySet());
		names.add(myInfo.getName());
		return names;
	}

	public MemberInfo getMyInfo() {
		return myInfo;
	}

	public synchronized boolean isCurrentGroupLeader() {
		return leader == myInfo;
	}

	public synchronized MemberInfo getCurrentGroupLeader() {
		return leader;
	}

	public synchronized MemberInfo getCurrentMemberInfo(String name) {
		Link link = members.get(name);
		return myInfo.getName().equals(name) ? myInfo : link == null ? null : link.info;
	}
}
