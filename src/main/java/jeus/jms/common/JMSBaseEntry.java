package jeus.jms.common;

import java.io.IOException;

import javax.jms.JMSException;

import jeus.io.buffer.Buffer;
import jeus.jms.common.message.MessageContainer;
import jeus.jms.common.util.SerialExecutor;
import jeus.jms.common.util.log.LogUtils;
import jeus.util.logging.JeusLogger;

/**
 * Base of every entry: identity (ID, name, broker), the executors it runs its work on, and
 * defaults for the life cycle and version queries. Request and reply handling is added by
 * JMSRequestableBaseEntry.
 */
public abstract class JMSBaseEntry implements JMSEntry, LifeCycle {
	protected static final JeusLogger logger = LogUtils.getLogger(JMSBaseEntry.class);

	protected long id = -1;
	protected String name;
	protected short brokerID;
	protected String brokerName;
	/** Counts the transports of the entry: a reconnect begins a new packet version. */
	protected volatile int packetVersion;

	/** Serial executor for internal work such as replies and writes; null for multicast entries. */
	protected final SerialExecutor internalExecutor;
	/** Serial executor for work handed to connections and sessions. */
	protected final SerialExecutor endpointExecutor;

	protected JMSBaseEntry(SerialExecutor internalExecutor) {
		this(internalExecutor, internalExecutor);
	}

	protected JMSBaseEntry(SerialExecutor endpointExecutor, SerialExecutor internalExecutor) {
		this.endpointExecutor = endpointExecutor;
		this.internalExecutor = internalExecutor;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public short getBrokerID() {
		return brokerID;
	}

	public String getBrokerName() {
		return brokerName;
	}

	public SerialExecutor getInternalSerialExecutor() {
		return internalExecutor;
	}

	public SerialExecutor getEndpointSerialExecutor() {
		return endpointExecutor;
	}

	public boolean isRemote() {
		return false;
	}

	public abstract void sendData(MessageContainer mc) throws JMSException;

	public abstract void sendDataDirectly(MessageContainer mc) throws JMSException;

	/**
	 * Hands a message that arrived from the peer to this entry.
	 */
	public abstract void receiveData(MessageContainer mc) throws IOException;

	public int getPacketVersion() {
		return packetVersion;
	}

	public int getPacketVersion(long timeout) {
		return getPacketVersion();
	}

	/**
	 * True when the peer speaks a version older than major.minor. By default the peer is current.
	 */
	public boolean isLessVersion(int major, int minor) {
		return false;
	}

	/**
	 * True when the peer speaks major.minor or later.
	 */
	public boolean isUpperVersion(int major, int minor) {
		return !isLessVersion(major, minor);
	}

	public boolean isValidRequest(MessageContainer mc) {
		return false;
	}

	public void replyAndFireException(MessageContainer mc, MessageContainer reply, JMSException ex) {
	}

	/**
	 * Waits for work this entry has queued; nothing to wait for by default.
	 */
	public void flushWorks() {
	}

	public void clearResource() {
	}

	public void init() throws Exception {
	}

	public void start() throws Exception {
	}

	public void prepareShutdown() {
	}

	public void shutdown() {
	}

	public void shutdownAll() {
		shutdown();
	}

	/**
	 * A packet from the transport arrives as a Buffer or as a byte array.
	 */
	protected Buffer convertPacketToBuffer(Object packet) throws IOException {
		if (packet instanceof Buffer)
			return (Buffer) packet;
		if (packet instanceof byte[])
			return Buffer.wrap((byte[]) packet);
		throw new IOException("unknown packet " + (packet == null ? null : packet.getClass().getName()));
	}

	@Override
	public String toString() {
		return name;
	}
}
