package jeus.jms.server.comm;

import jeus.jms.server.JMSEngine;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.jms.JMSException;
import javax.management.ObjectName;

import jeus.jms.common.JMSRemoteEntry;
import jeus.jms.common.JMSServiceChannelAddress;
import jeus.jms.common.LifeCycle;
import jeus.jms.common.comm.JMSServiceChannelUtil;
import jeus.jms.common.comm.MessageWriter;
import jeus.jms.common.util.JMSExceptionFactory;
import jeus.jms.common.util.log.JeusMessage_JMS;
import jeus.jms.common.util.log.JeusMessage_JMS2;
import jeus.jms.common.util.log.JeusMessage_JMS5;
import jeus.jms.common.util.log.LogUtils;
import jeus.jms.server.JMSClientEntry;
import jeus.jms.server.JMSRemoteClientEntry;
import jeus.jms.server.mbean.JMSResource;
import jeus.jms.server.mbean.JMSServiceChannelMo;
import jeus.server.Server;
import jeus.transport.MessageTransport;
import jeus.transport.Transport;
import jeus.transport.TransportAcceptListener;
import jeus.transport.TransportException;
import jeus.transport.TransportFactory;
import jeus.transport.TransportServer;
import jeus.transport.jeus.JEUSTransportConfig;
import jeus.transport.unification.UnifiedTransportIoType;
import jeus.transport.unification.UnifiedTransportServer;
import jeus.util.logging.JeusLogger;
import jeus.xml.binding.jeusDD.JmsServiceConfigType;

/**
 * This is a gateway for accepting remote client.
 */
public class JMSServiceChannel implements JMSEntryRegistry, LifeCycle,
		TransportAcceptListener {

	public static final String NAME_PREFIX = "JMSServiceChannel-";

	private final static JeusLogger logger = LogUtils.getLogger(JMSServiceChannel.class);

	/**
	 * The <tt>JMSResource</tt> instance which has this service channel
	 */
	private final JMSResource jmsResource;

	/**
	 * The name of this channel
	 */
	private String name;

	/**
	 * The <tt>JMSServiceChannelAddress</tt> information
	 */
	private final JMSServiceChannelAddress address;

	/**
	 * The <tt>JmsServiceConfigType</tt> instance which containts this channel's
	 * configurations
	 */
	private final JmsServiceConfigType descriptor;

	/**
	 * A transport server of this channel
	 */
	private TransportServer transportServer;

	/**
	 * A count of number of clients
	 */
	private final AtomicInteger numOfClients = new AtomicInteger(0);
	
	private UnifiedTransportServer unifiedTransportServer;

	private boolean blocking;

	private AtomicBoolean shutdown;

	private JeusLogger accessLog;

	private JMSServiceChannelMo mbean;

	private boolean virtual;

	/**
	 * <p>
	 * Creates Service Channel Instance with properties including the adderss,
	 * etc.
	 * </p>
	 * 
	 * @param engine
	 *            reference of the <tt>JMSResource</tt> to have this service
	 *            channel
	 * @param descriptor
	 *            <tt>JmsServiceConfigType</tt> instance having the configuration for a
	 *            channel
	 * @throws IOException
	 *             if fails to find address of this channel
	 */
	JMSServiceChannel(JMSResource engine, JmsServiceConfigType descriptor)
			throws IOException {
		this.descriptor = descriptor;
		this.jmsResource = engine;
		name = NAME_PREFIX + descriptor.getName();
		// Must be set before createAddress, which turns it on for a virtual listener; assigning
		// false afterwards would undo that.
		virtual = false;
		address = createAddress();
	}
	
	/**
	 * Creates TransportServer and sets properties
	 *
	 * @throws Exception
	 *             if fails to create a transport server
	 */
	public void init() throws Exception {
		// A virtual channel never builds a transport server, access log, shutdown flag or MBean,
		// so every lifecycle method returns early for it.
		if(virtual){
			return;
		}
		
		// Needs unifiedTransportServer, which createAddress sets only for non-virtual channels. If
		// binding throws, no MBean is created.
		createTransportServer();
		
		this.accessLog = jmsResource.getAccessLogger();
		this.shutdown = new AtomicBoolean(false);
		this.mbean = JMSServiceChannelMo.createMBean(name, jmsResource, this, descriptor);
		if (LogUtils.isLoggable(logger, JeusMessage_JMS5._5801_LEVEL)) {
			LogUtils.log(logger, JeusMessage_JMS5._5801_LEVEL, JeusMessage_JMS5._5801, name);
		}
	}
	
	private JMSServiceChannelAddress createAddress() throws MalformedURLException {
		String address = null;
		String virtualID = null;
		int port;
		// Virtual listener: the configured address and port are used as they are, virtualID stays
		// null and blocking stays false, so createMessageWriter hands out the NIO writer.
		if(descriptor.isSetVirtualListener()){
			address = descriptor.getVirtualListener().getServerAddress();
			port = descriptor.getVirtualListener().getPort();
			this.virtual = true;
		}else{
			// An unknown or unset listener name falls back to the server's base unified transport
			// server.
			unifiedTransportServer = UnifiedTransportServer.getUnifiedTransportServer(descriptor.getListenerName());
			if(unifiedTransportServer == null){
				unifiedTransportServer = Server.getInstance().getBaseUnifiedTransportServer();
			}
			
			InetSocketAddress inetSocketAddress = unifiedTransportServer.getAddress();
			// A wildcard or loopback bind address is useless to clients, so the first local-host
			// address that is neither is advertised instead.
			if(inetSocketAddress.getAddress().isAnyLocalAddress() || inetSocketAddress.getAddress().isLoopbackAddress()) {
				/*
				 * if host ip is any local address or loop back address
				 * client cannot make a connection to those addresses
				 */
				try {
					InetAddress[] ias = InetAddress.getAllByName(InetAddress.getLocalHost().getHostName());
					for (InetAddress ia : ias) {
						if(!ia.isAnyLocalAddress() && !ia.isLoopbackAddress()) {
							address = ia.getHostAddress();
							break;
						}
					}
				} catch (UnknownHostException ignored) {
				}
			}
			
			// Used when the lookup fails or finds no suitable address; the bound address is then
			// advertised as it is.
			if(address == null) {
				address = inetSocketAddress.getAddress().getHostAddress();
			}
			
			port = inetSocketAddress.getPort();
			// The channel name, for example "JMSServiceChannel-jms" for a service named "jms",
			// becomes the virtual ID passed to the transport config.
			virtualID = name;
			
			// Decides which MessageWriter this channel creates for its clients.
			blocking = unifiedTransportServer.getConfig().getIoType() == UnifiedTransportIoType.BLOCKING;
		}
		
		return new JMSServiceChannelAddress(address, port, virtualID);
	}

	private void createTransportServer() throws TransportException {
		TransportFactory factory = TransportFactory.getTransportFactory("jeus");
		JEUSTransportConfig config = (JEUSTransportConfig) factory.createTransportConfig();
		
		config.setSocketIDFactory("jeus.jms.common.comm.JMSSocketIDFactory");
		config.setStreamContentHandlerCreatorFactory("jeus.jms.common.comm.JMSStreamContentHandlerCreatorFactory");
		config.setName(name);
		
		// Binds to the unified server's real address, which may differ from the advertised address
		// chosen in createAddress.
		config.setHost(unifiedTransportServer.getAddress().getAddress().getHostAddress());
		config.setPort(unifiedTransportServer.getAddress().getPort());
		config.setVirtualID(address.getVirtualID());
		config.setProperty("pool-name", "JEUSMQ_SOCKET_THREAD");
		
		transportServer = factory.bind(config);
		transportServer.setAcceptListener(this);
	}
	
	/**
	 * Starts listening on this service channel.
	 * 
	 * @throws Exception
	 *             if fails to start
	 */
	@Override
	public void start() throws Exception {
		// Registered so that an in-VM client of this address gets a local entry instead of a socket.
		JMSServiceChannelUtil.addJMSServiceChannel(name, address);
		if(virtual){
			return;
		}
		
		try {
			transportServer.start();
		} catch (Throwable e) {
			// Errors as well as exceptions are rethrown as a plain Exception carrying only the
			// message text.
			throw new Exception(e.getMessage());
		}
	}

	/**
	 * Prepares to stop the channel.
	 * <P>
	 * It prepares this channel's TransportServer to stop.
	 * </P>
	 */
	@Override
	public void prepareShutdown() {
		if(virtual){
			return;
		}
		
		try {
			// Failures are swallowed so that shutdown can still run afterwards.
			if(transportServer.isRunning()) {
				transportServer.preStop();
			}
		} catch (Throwable ignore) {
			// ignored
		}
	}
	

	@Override
	public void shutdown() {
		JMSServiceChannelUtil.removeJMSServiceChannel(name);
		if(virtual){
			return;
		}
		
		// Only the first call gets past here, so concurrent or repeated calls stop the server and
		// destroy the MBean once.
		if (!shutdown.compareAndSet(false, true)) {
			return;
		}
		
		try {
			if(transportServer.isRunning()) {
				transportServer.stop();
			}
		} catch (Throwable ignore) {
			// ignored
		}
		
		// Reset to zero whether or not the stop above succeeded.
		numOfClients.set(0);
		
		mbean.destroyMBean();
	}
	
	/**
	 * Shuts down this channel.
	 * 
	 * @see jeus.jms.common.LifeCycle#shutdownAll()
	 */
	public void shutdownAll() {
		shutdown();
	}

	/**
	 * Register a JMSClientEntry to JMSServiceChannel
	 * 
	 * @param entry
	 *            creating a entry
	 * @return boolean true if entry is successfully registered
	 */

	public boolean registerClientEntry(JMSClientEntry entry) {
		// The access log is written before the broker is asked, so failed registrations are logged
		// too.
		if (accessLog.isLoggable(JeusMessage_JMS2._2222_LEVEL)) {
			LogUtils.log(accessLog, JeusMessage_JMS2._2222_LEVEL, JeusMessage_JMS2._2222, entry, this);
		}
		
		// The count changes only when the broker accepts, which keeps register and deregister
		// calls balanced.
		if(getBroker().registerClientEntry(entry)) { 
			numOfClients.incrementAndGet();
			return true;
		}else { 
			return false;
		}
	}

	/**
	 * Deregister JMSClientEntry from this JMSServiceChannel
	 * 
	 * @param entry
	 *            to deregister
	 * @return true if entry is successfully deregistered
	 */
	public boolean deregisterClientEntry(JMSClientEntry entry) {
		if (accessLog.isLoggable(JeusMessage_JMS2._2223_LEVEL)) {
			LogUtils.log(accessLog, JeusMessage_JMS2._2223_LEVEL, JeusMessage_JMS2._2223, entry, this);
		}
		
		if(getBroker().deregisterClientEntry(entry)) {
			numOfClients.decrementAndGet();
			return true;
		}else { 
			return false;
		}
	}

	/**
	 * Adds a new JMSRemoteClientEntry to this JMSServiceChannel.
	 * 
	 * @param entry
	 *            for a RemoteClientEntry to register
	 * @return true if entry is successfully registered
	 */
	public boolean registerRemoteClientEntry(JMSRemoteClientEntry entry) {
		if (accessLog.isLoggable(JeusMessage_JMS2._2224_LEVEL)) {
			LogUtils.log(accessLog, JeusMessage_JMS2._2224_LEVEL, JeusMessage_JMS2._2224, new Object[] {
					entry, entry.getRemoteAddress(), this });
		}
		
		if(getBroker().registerRemoteClientEntry(entry)) {
			numOfClients.incrementAndGet();
			return true;
		}else { 
			return false;
		}
	}

	/**
	 * Deregister JMSRemoteClientEntry from this JMSServiceChannel
	 * 
	 * @param entry
	 *            to deregister
	 * @return true if entry is successfully deregistered
	 */
	public boolean deregisterRemoteClientEntry(JMSRemoteClientEntry entry) {
		if (accessLog.isLoggable(JeusMessage_JMS2._2225_LEVEL)) {
			LogUtils.log(accessLog, JeusMessage_JMS2._2225_LEVEL, JeusMessage_JMS2._2225, entry, this);
		}
		
		if(getBroker().deregisterRemoteClientEntry(entry)) {
			numOfClients.decrementAndGet();
			return true;
		}else { 
			return false;
		}
	}

	/**
	 * Finds JMSClientEntry which has a given ID.
	 * 
	 * @param connectionID
	 *            The ID to find out
	 * @return the <tt>JMSClientEntry</tt> corresponding to connectionID, or <tt>null</tt> if
	 *         none is found
	 */
	public JMSClientEntry findClientEntry(long connectionID) {
		return getBroker().findClientEntry(connectionID);
	}
	
	/**
	 * Gets JMSClientEntry which has a given ID from the local broker.
	 * 
	 * @param connectionID
	 *            The ID to find out
	 * @return the <tt>JMSClientEntry</tt> corresponding to connectionID
	 */
	public JMSClientEntry getClientEntry(long connectionID) throws JMSException {
		return getBroker().getClientEntry(connectionID);
	}

	/**
	 * Finds JMSRemoteClientEntry which has a given ID.
	 * 
	 * @param connectionID
	 *            The ID to find out
	 * @return the <tt>JMSRemoteClientEntry</tt> corresponding to connectionID, or <tt>null</tt> if
	 *         none is found
	 */
	public JMSRemoteClientEntry findRemoteClientEntry(long connectionID) {
		return getBroker().findRemoteClientEntry(connectionID);
	}
	
	/**
	 * Callback method for accepting a transport, and it creates a
	 * JMSRemoteEntryAcceptor
	 *
	 * @param transportServer
	 *            A transport server
	 * @param transport
	 *            the accepted transport
	 */
	@Override
	public void onAccept(TransportServer transportServer, Transport transport) {
		// The transport is started before the acceptor is attached; if it cannot start it is
		// stopped when still running and dropped without an acceptor.
		try {
			transport.start();
		} catch (Throwable e) {
			try {
				if(transport.isRunning()) {
					transport.stop();
				}
			} catch (Throwable ignore) {
				// ignored
			}
			
			return;
		}
		
		/* JMS Acceptor */
		JMSRemoteEntryAcceptor acceptor = new JMSRemoteEntryAcceptor(this, (MessageTransport) transport);
		transport.setTransportListener(acceptor);
	}

	public void cancelClientChannel(JMSRemoteEntry entry) {
		if (LogUtils.isLoggable(logger, JeusMessage_JMS5._5802_LEVEL)) {
			LogUtils.log(logger, JeusMessage_JMS5._5802_LEVEL, JeusMessage_JMS5._5802, entry);
		}
	}

	private JMSServiceChannelManager getBroker() {
		// Entries live in the single local broker, so lookups through this channel are not limited
		// to its own clients.
		return JMSEngine.getJMSServiceChannelManager();
	}
	
	public JMSServiceChannelMo getMBean() {
		return mbean;
	}

	public boolean isSupportSSL() {
		return unifiedTransportServer.getConfig().isEnableSSL();
	}
	
	/**
	 * @return the clientLimit
	 */
	public int getClientLimit() {
		return mbean.getClientLimit();
	}

	/**
	 * @return the keepAliveTime
	 */
	public int getKeepAliveTime() {
		return mbean.getKeepAliveTime();
	}
	
	public boolean isCheckSecurity() {
		return mbean.isCheckSecurity();
	}

	public void checkAvailable() throws JMSException {
		// Called before the new client is counted: with a limit of 10, the eleventh client is
		// refused.
		if (numOfClients.get() >= getClientLimit()) {
			throw JMSExceptionFactory.createJMSException(
					JeusMessage_JMS._2226, 11);
		}
	}

	public JMSServiceChannelAddress getServiceChannelAddress() {
		return address;
	}

	public ObjectName getObjectName() {
		return mbean.getObjectName();
	}

	@Override
	public String toString() {
		return name;
	}

	public MessageWriter<JMSRemoteEntry> createMessageWriter(JMSRemoteEntry entry, MessageTransport transport) {
		// Set in createAddress from the unified server's I/O type; virtual channels always get the
		// NIO writer.
		if (blocking){
			return new ServerBlockingMessageWriter(entry, transport);
		} else {
			return new ServerNIOMessageWriter(entry, transport);
		}
	}
}
