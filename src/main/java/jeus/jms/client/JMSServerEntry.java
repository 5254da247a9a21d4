package jeus.jms.client;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.jms.JMSException;

import jeus.jms.client.comm.JMSServerEntryContext;
import jeus.jms.client.facility.ClientFacility;
import jeus.jms.client.facility.ClientFacilityStatus;
import jeus.jms.client.facility.connection.JeusConnection;
import jeus.jms.client.util.RemoteEntryLock;
import jeus.jms.common.JMSRemoteEntry;
import jeus.jms.common.JMSRequestableBaseEntry;
import jeus.jms.common.message.ClientMessage;
import jeus.jms.common.message.MessageContainer;
import jeus.jms.common.message.MessageUtil;
import jeus.jms.common.message.MetaHeader;
import jeus.jms.common.message.admin.AdminMessage;
import jeus.jms.common.message.admin.MessageHandleEvent;
import jeus.jms.common.util.JMSExceptionFactory;
import jeus.jms.common.util.JMSRequestManager;
import jeus.jms.common.util.SerialExecutor;
import jeus.jms.common.util.log.JeusMessage_JMS;
import jeus.jms.common.util.log.JeusMessage_JMS2;
import jeus.jms.common.util.log.LogUtils;

/**
 * The client's view of a broker: the connections made through one connection factory share it.
 * It routes what the broker sends to the connection, session or consumer addressed, and sends
 * their requests. The broker is reached in this VM (jeus.jms.server.JMSLocalServerEntry) or over
 * the service channel (JMSRemoteServerEntry).
 */
public abstract class JMSServerEntry extends JMSRequestableBaseEntry {
	public static final boolean USE_COMPRESS = Boolean.getBoolean("jeus.jms.useCompress");

	/**
	 * Messages estimated above this many bytes are compressed when USE_COMPRESS is set.
	 */
	public static final int COMPRESS_THRESHOLD = Integer.getInteger("jeus.jms.compressThreshold", 64 * 1024);

	private static final AtomicInteger sequence = new AtomicInteger();

	private static SerialExecutor clientExecutor;

	protected final JMSServerEntryContext entryContext;

	/**
	 * Open between start and prepareShutdown.
	 */
	protected final AtomicBoolean closed = new AtomicBoolean(true);

	protected final Map<Integer, JeusConnection> connections = new ConcurrentHashMap<Integer, JeusConnection>();

	protected boolean xaRecovery;

	/**
	 * Grows with each reconnect; a local transaction started under another version fails.
	 */
	protected int packetVersion;

	private long requestBlockingTime;
	private long reconnectPeriod;
	private long reconnectInterval;
	private boolean reconnectEnabled;

	protected JMSServerEntry(JMSServerEntryContext entryContext) {
		super(new JMSRequestManager(), getClientExecutor());
		this.entryContext = entryContext;
		this.xaRecovery = entryContext.isXaRecovery();
		this.requestBlockingTime = entryContext.getRequestBlockingTime();
		this.reconnectPeriod = entryContext.getReconnectPeriod();
		this.reconnectInterval = entryContext.getReconnectInterval();
		this.reconnectEnabled = entryContext.isReconnectEnabled();
		this.name = getClass().getSimpleName() + "-" + sequence.incrementAndGet() + "(" + entryContext.getFactoryName() + ")";
	}

	/**
	 * The threads of every client entry of this VM: a daemon pool that grows as needed, as a
	 * listener may wait for a reply that another thread delivers.
	 */
	private static synchronized SerialExecutor getClientExecutor() {
		if (clientExecutor == null) {
			clientExecutor = new SerialExecutor(Executors.newCachedThreadPool(new ThreadFactory() {
				private final AtomicInteger count = new AtomicInteger();

				public Thread newThread(Runnable task) {
					Thread thread = new Thread(task, "JMSClient-" + count.incrementAndGet());
					thread.setDaemon(true);
					return thread;
				}
			}));
		}
		return clientExecutor;
	}

	public JMSServerEntryContext getEntryContext() {
		return entryContext;
	}

	public String getFactoryName() {
		return entryContext.getFactoryName();
	}

	public boolean isXaRecovery() {
		return xaRecovery;
	}

	public boolean isClosed() {
		return closed.get();
	}

	public ClientFacilityStatus createClientFacilityStatus() {
		return new ClientFacilityStatus(new RemoteEntryLock());
	}

	@Override
	public int getPacketVersion() {
		return packetVersion;
	}

	public long getRequestBlockingTime() {
		return requestBlockingTime;
	}

	public void setRequestBlockingTime(long requestBlockingTime) {
		this.requestBlockingTime = requestBlockingTime;
	}

	public long getReconnectPeriod() {
		return reconnectPeriod;
	}

	public void setReconnectPeriod(long reconnectPeriod) {
		this.reconnectPeriod = reconnectPeriod;
	}

	public long getReconnectInterval() {
		return reconnectInterval;
	}

	public void setReconnectInterval(long reconnectInterval) {
		this.reconnectInterval = reconnectInterval;
	}

	public boolean isReconnectEnabled() {
		return reconnectEnabled;
	}

	public void setReconnectEnabled(boolean reconnectEnabled) {
		this.reconnectEnabled = reconnectEnabled;
	}

	public boolean isFailoverEnabled() {
		return entryContext.isFailoverEnabled();
	}

	public boolean isRecovered() {
		return false;
	}

	/**
	 * Whether the entry is still trying to reach the broker.
	 */
	public boolean tryToConnect() {
		return false;
	}

	/**
	 * Gives up a connect in progress; an entry in this VM never has one.
	 */
	public void cancelConnect() {
	}

	public void registerConnection(int connectionID, JeusConnection connection) {
		connections.put(connectionID, connection);
	}

	public void deregisterConnection(int connectionID) {
		connections.remove(connectionID);
	}

	/**
	 * Shuts the entry down once its last connection is gone. The factory gives no new connection
	 * this entry from then on.
	 */
	public void shutdownEmpty() {
		JMSServerEntryFactory factory = entryContext.getJMSServerEntryFactory();
		synchronized (factory) {
			if (!connections.isEmpty())
				return;
			factory.connectionClosed(this);
		}
		prepareShutdown();
		shutdown();
	}

	@Override
	public void shutdown() {
		closed.set(true);
		cancelOutBoundRequests();
	}

	/**
	 * Closes every connection without telling the broker.
	 */
	protected void shutdownFacilities() {
		for (JeusConnection connection : connections.values().toArray(new JeusConnection[0])) {
			connection.closeSilently();
		}
	}

	/**
	 * Tells the broker that this client leaves, and waits for its answer.
	 */
	protected void sendCloseMessage() throws JMSException {
		AdminMessage close = MessageUtil.createAdminMessage((byte) 6);
		close.setTargetID(MetaHeader.ENTRY);
		sendAndWaitSyncRequest(close, requestBlockingTime, false);
	}

	/**
	 * Gives a delivered message back to the broker, which delivers it again. The event keeps the
	 * message's target, so it reaches the consumer that the message was delivered to, and no other.
	 */
	public void sendBackMessage(ClientMessage message) throws JMSException {
		MessageHandleEvent event = MessageUtil.createEventMessage((byte) 48, message);
		sendNotifyMessage(event);
	}

	/**
	 * The broker moved this client's service to the broker with the given ID.
	 */
	protected abstract void switchover(short activeBrokerID);

	/**
	 * The broker answers this entry's close (op 6 to target 3) and then closes its end. A remote
	 * entry stops its transport as it reads the answer, so that closing is not taken for a loss.
	 */
	public void receiveData(MessageContainer packet) {
		if (this instanceof JMSRemoteEntry && packet.isReplyMessage() && packet.isAdminMessage()
				&& ((AdminMessage) packet).getOperationID() == 6 && packet.getLocalTargetID() == MetaHeader.ENTRY)
			((JMSRemoteEntry) this).getTransport().stop();
		handleArrivedMessage(packet);
	}

	/**
	 * Routes what the broker sent by its target: the entry (3), a connection (7), a session and
	 * its consumers and producers (15, 31, 47) or a connection consumer (23).
	 */
	public void handleRequestMessage(MessageContainer packet) {
		try {
			byte targetID = packet.getLocalTargetID();
			if (targetID == 3) {
				if (packet.isAdminMessage() && ((AdminMessage) packet).getOperationID() == 113) {
					switchover(packet.getBrokerID());
					return;
				}
				throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._3100, packet);
			}

			JeusConnection connection = connections.get(packet.getConnectionID());
			if (connection == null)
				throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._2085, Integer.valueOf(packet.getConnectionID()));

			ClientFacility facility;
			switch (targetID) {
			case 7:
				facility = connection;
				break;
			case 15:
			case 31:
			case 47:
				facility = connection.getSessionFacility(packet.getSessionID());
				break;
			case 23:
				facility = connection.getConnectionConsumerFacility(packet.getConsumerID());
				break;
			default:
				throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._4241, Byte.valueOf(targetID));
			}
			facility.handleMessage(packet);
		} catch (JMSException e) {
			handleMissingMessage(packet, e);
		}
	}

	/**
	 * A message nobody takes, such as the answer to a receive that gave up waiting, goes back to
	 * the broker; a request nobody takes is answered with the error. A reply that nobody waits for
	 * any more (ex null: a timeout, or a reply the broker sent again after a reconnect) is no failure.
	 */
	public void handleMissingMessage(MessageContainer packet, JMSException ex) {
		if (ex != null && LogUtils.isLoggable(logger, JeusMessage_JMS2._2553_LEVEL))
			LogUtils.log(logger, JeusMessage_JMS2._2553_LEVEL, JeusMessage_JMS2._2553, packet, this, ex);
		try {
			if (packet.isRequestMessage())
				sendFailedReply(packet, ex != null ? ex : JMSExceptionFactory.createJMSException(JeusMessage_JMS._4241, Byte.valueOf(packet.getLocalTargetID())));
			else if (!packet.isAdminMessage())
				sendBackMessage((ClientMessage) packet);
		} catch (JMSException e) {
			if (LogUtils.isLoggable(logger, JeusMessage_JMS2._2568_LEVEL))
				LogUtils.log(logger, JeusMessage_JMS2._2568_LEVEL, JeusMessage_JMS2._2568, packet, e);
		}
	}
}
