/*
 * Server-side entry for one remote JMS client reached over a MessageTransport. Incoming raw
 * packets become buffers, are fabricated into message containers, and batches are unpacked before
 * each message goes to receiveData; outgoing packets pass through a MessageWriter that init
 * creates, so sending only works after init. When the transport fails, partial-message assemblers
 * are dropped, the transport is stopped, connections are told, and only admin messages stay
 * queued. A keep-alive timer then gives the client time to reattach through setTransport, or the
 * entry shuts down at once. The transport and timer fields are guarded by the entry's own monitor.
 */
package jeus.jms.server;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.jms.JMSException;

import jeus.io.buffer.Buffer;
import jeus.jms.Version;
import jeus.jms.common.JMSRemoteEntry;
import jeus.jms.common.comm.IntermediateMessageAssembler;
import jeus.jms.common.comm.MessageFabricator;
import jeus.jms.common.comm.MessageWriter;
import jeus.jms.common.message.BatchMessage;
import jeus.jms.common.message.MessageContainer;
import jeus.jms.common.message.admin.AdminMessage;
import jeus.jms.common.util.JMSExceptionFactory;
import jeus.jms.common.util.log.JeusMessage_JMS;
import jeus.jms.common.util.log.JeusMessage_JMS5;
import jeus.jms.common.util.log.LogUtils;
import jeus.jms.server.comm.JMSServiceChannel;
import jeus.jms.server.comm.ServerMessageFabricator;
import jeus.transport.MessageTransport;
import jeus.transport.Request;
import jeus.transport.Transport;
import jeus.util.ScheduleTask;
import jeus.util.ScheduledExecutor;

public class JMSRemoteClientEntry extends JMSClientEntry implements JMSRemoteEntry, FailoverListener {
	/**
	 * Strips an optional "JMSClient-" prefix and then needs "RE": "JMSClient-RE42" gives 42, "RE7"
	 * gives 7, "X" or a blank or null string gives -1; non-digits after "RE" make Long.valueOf
	 * throw NumberFormatException.
	 */
	public static long parseName(String entryID) {
		if ((entryID == null) || ((entryID = entryID.trim()).length() == 0)) return -1;
		if (entryID.startsWith("JMSClient-")) entryID = entryID.substring("JMSClient-".length());
		if (entryID.startsWith("RE")) return Long.valueOf(entryID.substring(2));
		return -1;
	}

	private MessageTransport transport;
	private MessageWriter<JMSRemoteEntry> writer;

	/**
	 * Set only by a successful setTransport, so it marks an entry that has been reattached to a
	 * new transport at least once.
	 */
	private volatile boolean recovered = false;

	/**
	 * Partial-message assemblers keyed by partial ID; a plain HashMap, emptied in onException when
	 * the transport fails.
	 */
	private final Map<Integer, IntermediateMessageAssembler> assemblers;
	private final MessageFabricator fabricator;

	private ScheduleTask shutdownTimerTask;

	private final Version version;
	private final long pastID;
	/**
	 * pastID is the lower bound that createId must exceed.
	 */
	private final String uuid;

	public JMSRemoteClientEntry(JMSServiceChannel channel, MessageTransport transport, Version version, long pastID, String uuid) {
		super(channel);

		this.transport = transport;

		this.assemblers = new HashMap<Integer, IntermediateMessageAssembler>();
		this.fabricator = new ServerMessageFabricator(this);

		this.version = version;

		this.pastID = pastID;
		this.uuid = uuid;
	}

	/**
	 * True only when the client's version is strictly older, e.g. client 5.0 gives true for (5, 1)
	 * and false for (5, 0).
	 */
	public boolean isLessVersion(int major, int minor) {
		return version.compareTo(new Version(major, minor)) < 0;
	}

	public String getUUID() {
		return uuid;
	}

	public IntermediateMessageAssembler getMessageAssembler(int partialID) {
		return assemblers.get(partialID);
	}

	public void addMessageAssembler(int partialID, IntermediateMessageAssembler assembler) {
		assemblers.put(partialID, assembler);
	}

	public void removeMessageAssembler(int partialID) {
		assemblers.remove(partialID);
	}

	public synchronized MessageTransport getTransport() {
		return transport;
	}

	/**
	 * A packet that cannot be converted or fabricated is logged, with a buffer dump when one
	 * exists, and dropped rather than rethrown.
	 */
	public void onMessage(Transport transport, Object raw) throws Exception {
		Buffer data = null;
		MessageContainer message;
		try {
			data = convertPacketToBuffer(raw);
			message = fabricator.fabricate(data);
		} catch (Exception e) {
			if (LogUtils.isLoggable(logger, JeusMessage_JMS5._7297_LEVEL))
				LogUtils.log(logger, JeusMessage_JMS5._7297_LEVEL, (JeusMessage_JMS5._7297), transport, e);
			if (LogUtils.isLoggable(logger, JeusMessage_JMS5._7298_LEVEL))
				LogUtils.log(logger, JeusMessage_JMS5._7298_LEVEL, (JeusMessage_JMS5._7298), data, (data == null ? null : data.dump()));
			return;
		}

		if (message == null) return;

		// A batch is split and its messages go to receiveData one by one in iterator order.
		if (message.isBatched()) {
			BatchMessage bm = (BatchMessage) message;
			Iterator<MessageContainer> i = bm.getIterator();
			while (i.hasNext())
				receiveData(i.next());
		} else {
			receiveData(message);
		}
	}

	/**
	 * Request-style calls are answered with null; client traffic is handled by onMessage.
	 */
	public Object onRequest(Transport transport, Request request) throws Exception {
		return null;
	}

	public synchronized void onException(Transport transport, Exception exception) {
		// A null transport means it has already been reset, so a repeated failure report for the
		// same loss is ignored.
		if (this.transport == null ) return;
		if ( exception == null ){
			if (LogUtils.isLoggable(logger, JeusMessage_JMS5._7281_LEVEL))
				LogUtils.log(logger, JeusMessage_JMS5._7281_LEVEL, (JeusMessage_JMS5._7281), this);
		} else if (LogUtils.isLoggable(logger, JeusMessage_JMS5._7296_LEVEL))
			LogUtils.log(logger, JeusMessage_JMS5._7296_LEVEL, (JeusMessage_JMS5._7296), this, exception);

		// Assemblers are cleared and the transport stopped before connections hear of the failure,
		// so no half-built message survives the reset.
		removeAssemblers();
		resetTransport();
		exceptionOccured(exception);

		// keep only admin messages queued in the message writer
		if (writer != null) {
			// Waits for the writer's current send to finish, so the message list is not changed
			// while a message is being written.
			writer.waitForExecutingCompleted();
			List<MessageContainer> messages = writer.removeMessages();
			for (Iterator<MessageContainer> iter = messages.iterator(); iter.hasNext();) {
				MessageContainer packet = iter.next();
				if (packet.isAdminMessage()) continue;
				iter.remove();
			}
			writer.enqueueMessages(messages);
		}
		packetVersion++;

		// Keep-alive time is in seconds: 30 is scheduled as 30000 ms. Without a keep-alive or a
		// running engine, the entry shuts down at once.
		if (channel.getKeepAliveTime() > 0 && JMSEngine.getJMSEngine() != null && JMSEngine.getJMSEngine().isRunning()) {
			shutdownTimerTask = new ScheduleTask() {
				public void run() {
					synchronized (JMSRemoteClientEntry.this) {
						// Rechecks under the entry's lock; if setTransport reconnected the client
						// meanwhile, the task just cancels itself.
						if (!isTransportConnected()) shutdownAll();
						else cancel();
					}
				}

				public String toString() {
					return "shutdown task for " + JMSRemoteClientEntry.this;
				}
			};
			ScheduledExecutor.getInstance().schedule(shutdownTimerTask, channel.getKeepAliveTime() * 1000);
		} else shutdownAll();
	}

	/**
	 * Each assembler is cleared before the map itself is emptied.
	 */
	private void removeAssemblers() {
		for (IntermediateMessageAssembler assembler : assemblers.values()) {
			assembler.clear();
		}
		assemblers.clear();
	}

	/**
	 * The writer is reset first so it stops using the old transport; a failure to stop the
	 * transport is only logged, and the field is nulled anyway.
	 */
	@SuppressWarnings("deprecation")
	synchronized void resetTransport() {
		if (writer != null) writer.resetTransport();

		try {
			if (transport != null && transport.isRunning()) {
				transport.stop();
			}
		} catch (Throwable e) {
			if (LogUtils.isLoggable(logger, JeusMessage_JMS5._7294_LEVEL))
				LogUtils.log(logger, JeusMessage_JMS5._7294_LEVEL, (JeusMessage_JMS5._7294), new Object[]{this, e.getMessage()}, e);
		}

		if (writer != null) writer.waitForExecutingCompleted();
		transport = null;

		// onException calls this before it schedules its new timer, so only an older timer is
		// cancelled here.
		if (shutdownTimerTask != null) {
			shutdownTimerTask.cancel();
			shutdownTimerTask = null;
		}
	}

	/**
	 * Copies the connections to an array so a connection's onException can change the map without
	 * disturbing this loop.
	 */
	private void exceptionOccured(Exception e) {
		Collection<JMSConnection> collection = this.connections.values();
		JMSConnection[] connections = collection.toArray(new JMSConnection[collection.size()]);

		for (JMSConnection connection : connections)
			connection.onException(e);
	}

	public void init() throws JMSException {
		super.init();
		// The writer is bound to the transport given to the constructor; only after that is the
		// entry registered with the channel.
		this.writer = channel.createMessageWriter(this, transport);
		channel.registerRemoteClientEntry(this);
	}

	/**
	 * Keeps drawing IDs until one exceeds pastID; with pastID 100, drawn values up to 100 are
	 * skipped and 101 or higher is returned.
	 */
	protected long createId() {
		long newId = -1;
		do {
			newId = super.createId();
		} while (newId <= pastID);
		return newId;
	}

	public void start() throws JMSException {
		super.start();
		// Clearing closed lets sendData accept packets again.
		closed.set(false);
	}

	/**
	 * Fails fast when the entry is closed or the writer is gone; otherwise the packet's isDirect
	 * flag picks sendDirect or sendNow.
	 */
	public void sendData(MessageContainer packet) throws JMSException {
		if (closed.get()) throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._2084, this);
		if (writer == null) throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._2086);
		if (LogUtils.isLoggable(logger, JeusMessage_JMS5._7286_LEVEL))
			LogUtils.log(logger, JeusMessage_JMS5._7286_LEVEL, (JeusMessage_JMS5._7286), new Object[]{packet, this});

		try {
			if (packet.isDirect()) writer.sendDirect(packet);
			else writer.sendNow(packet);
		} catch (Exception e) {
			throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._2570, packet, e.getMessage(), e);
		}
	}

	/**
	 * Unlike sendData, the closed flag is not checked and a missing writer drops the packet
	 * silently.
	 */
	public void sendDataDirectly(MessageContainer packet) throws JMSException {
		if (LogUtils.isLoggable(logger, JeusMessage_JMS5._7287_LEVEL))
			LogUtils.log(logger, JeusMessage_JMS5._7287_LEVEL, (JeusMessage_JMS5._7287), new Object[]{packet, this});

		if (writer == null) return;
		try {
			writer.sendDirect(packet);
		} catch (Exception e) {
			throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._2570, packet, e.getMessage(), e);
		}
	}

	public void flushWorks() {
		if (writer == null) return;
		writer.flush();
	}

	/**
	 * A new transport may be set only when none is connected and a writer exists, that is, after
	 * init and before shutdown.
	 */
	public synchronized boolean isTransportUpdatable() {
		return (transport == null || !transport.isConnected()) && writer != null;
	}

	public synchronized boolean isTransportConnected() {
		return transport != null && transport.isConnected();
	}

	/**
	 * Cancels a pending shutdown timer before swapping the transport, so the reattached client is
	 * not shut down later.
	 */
	public synchronized void setTransport(MessageTransport transport) throws Throwable {
		if (LogUtils.isLoggable(logger, JeusMessage_JMS5._7288_LEVEL))
			LogUtils.log(logger, JeusMessage_JMS5._7288_LEVEL, (JeusMessage_JMS5._7288), new Object[]{transport, this});

		if (isTransportUpdatable()) {
			if (shutdownTimerTask != null) {
				shutdownTimerTask.cancel();
				shutdownTimerTask = null;
			}

			this.transport = transport;
			writer.setTransport(transport);

			recovered = true;
		} else throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._4919, this);
	}

	public boolean isRecovered() {
		return recovered;
	}

	public void onFailover() {
		for (JMSConnection jmsConnection : connections.values()) {
			jmsConnection.onFailover();
		}
	}

	/**
	 * Connections get failover notice before pending responses are delivered.
	 */
	protected AdminMessage deliverPendingResponses(AdminMessage message) throws JMSException {
		onFailover();
		return super.deliverPendingResponses(message);
	}

	public void prepareShutdown() {
		// compareAndSet makes only the first caller flush the writer and deregister from the
		// channel.
		if (!closed.compareAndSet(false, true)) return;

		if (LogUtils.isLoggable(logger, JeusMessage_JMS5._7289_LEVEL))
			LogUtils.log(logger, JeusMessage_JMS5._7289_LEVEL, (JeusMessage_JMS5._7289), this);

		try {
			writer.flush();
			writer.prepareShutdown();
		} catch (Throwable t) {
			if (LogUtils.isLoggable(logger, JeusMessage_JMS5._7290_LEVEL))
				LogUtils.log(logger, JeusMessage_JMS5._7290_LEVEL, (JeusMessage_JMS5._7290), new Object[]{this, t.getMessage()}, t);
		}

		deregisterClientChannel();
	}

	public void shutdown() {
		if (LogUtils.isLoggable(logger, JeusMessage_JMS5._7291_LEVEL))
			LogUtils.log(logger, JeusMessage_JMS5._7291_LEVEL, (JeusMessage_JMS5._7291), this);

		// The timer reference is dropped, not cancelled.
		shutdownTimerTask = null;

		// Failures in each step are logged so the writer and transport are still stopped.
		try {
			prepareShutdown();
		} catch (Throwable e) {
			if (LogUtils.isLoggable(logger, JeusMessage_JMS5._7292_LEVEL))
				LogUtils.log(logger, JeusMessage_JMS5._7292_LEVEL, (JeusMessage_JMS5._7292), this, e);
		}

		try {
			if (writer != null) {
				writer.shutdown();
				// With writer null, sendData now throws and sendDataDirectly and flushWorks do
				// nothing.
				writer = null;
			}
		} catch (Throwable e) {
			if (LogUtils.isLoggable(logger, JeusMessage_JMS5._7293_LEVEL))
				LogUtils.log(logger, JeusMessage_JMS5._7293_LEVEL, (JeusMessage_JMS5._7293), new Object[]{writer, this, e.getMessage()}, e);
		}

		try {
			if (transport != null && transport.isRunning()) {
				// During switchover the transport is stopped with a JMSException argument instead
				// of a plain stop.
				if(JMSEngine.isSwitchingover()) {
					transport.stop(new Object[]{JMSExceptionFactory.createJMSException(JeusMessage_JMS._4007)});
				}
				else {
					transport.stop();
				}
			}
		} catch (Throwable e) {
			if (LogUtils.isLoggable(logger, JeusMessage_JMS5._7294_LEVEL))
				LogUtils.log(logger, JeusMessage_JMS5._7294_LEVEL, (JeusMessage_JMS5._7294), new Object[]{this, e.getMessage()}, e);
		}
		transport = null;

		clearResource();
	}

	public void deregisterClientChannel() {
		if (LogUtils.isLoggable(logger, JeusMessage_JMS5._7295_LEVEL))
			LogUtils.log(logger, JeusMessage_JMS5._7295_LEVEL, (JeusMessage_JMS5._7295), new Object[]{this, channel});

		channel.deregisterRemoteClientEntry(this);
	}

	/**
	 * Builds the form parseName reads: id 42 gives "JMSClient-RE42", which parses back to 42.
	 */
	public String createName() {
		return "JMSClient-RE" + id;
	}

	public boolean isRemote() {
		return true;
	}

	/**
	 * Null once the transport has been reset or shut down.
	 */
	public String getRemoteAddress() {
		return (transport != null) ? transport.getRemoteAddress() : null;
	}
}
