package jeus.jms.server.mbean;

import java.security.Permission;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.jms.JMSException;
import javax.management.InstanceAlreadyExistsException;
import javax.management.ObjectName;
import javax.transaction.xa.XAException;

import jeus.jms.common.util.JMSExceptionFactory;
import jeus.jms.common.util.log.JeusMessage_JMS;
import jeus.jms.common.util.log.JeusMessage_JMS5;
import jeus.jms.common.util.log.LogUtils;
import jeus.jms.server.JMSClientEntry;
import jeus.jms.server.JMSEngine;
import jeus.jms.server.availability.AvailabilityEntry;
import jeus.jms.server.config.ConnectionFactoryUtil;
import jeus.jms.server.config.JMSConfig;
import jeus.jms.server.config.dynamic.DestinationAddRemoveHandler;
import jeus.jms.server.config.dynamic.DurableSubscriptionAddRemoveHandler;
import jeus.jms.server.config.dynamic.JmsServiceConfigAddRemoveHandler;
import jeus.jms.server.manager.DestinationFactory;
import jeus.jms.server.manager.DestinationManager;
import jeus.jms.server.manager.DestinationUtil;
import jeus.jms.server.manager.SubscriptionUtil;
import jeus.jms.server.mbean.stats.JMSClientStats;
import jeus.jms.server.store.PersistenceStoreManager;
import jeus.jms.server.xa.XAParticipantInfo;
import jeus.management.j2ee.J2EEResource;
import jeus.security.util.PermissionMaker;
import jeus.server.config.observer.ListHandler;
import jeus.server.config.util.QueryFactory;
import jeus.server.service.internal.ConfigurationManager;
import jeus.util.grace.GracefulShutdown;
import jeus.util.logging.JeusLogger;
import jeus.xml.binding.jeusDD.ConnectionFactoryType;
import jeus.xml.binding.jeusDD.DestinationType;
import jeus.xml.binding.jeusDD.DurableSubscriptionType;
import jeus.xml.binding.jeusDD.JmsResourceType;

/**
 * The JMS engine's resources: the persistence store, the destinations (always the dead letter
 * queue JEUSMQ_DLQ), the durable subscriptions and the connection factories of the
 * configuration, and the cluster when the engine has an availability entry. Its state follows
 * JSR-77: 0 starting, 1 running, 2 stopping, 3 stopped (also while suspended), 4 failed.
 */
public class JMSResource extends J2EEResource implements JMSResourceMBean {
	private static final JeusLogger logger = LogUtils.getLogger(JMSResource.class);

	public static final String DEAD_LETTER_QUEUE = "JEUSMQ_DLQ";

	/**
	 * Checked when a client creates a connection or a temporary destination, if the channel
	 * checks security.
	 */
	public static final Permission CONNECT_PERMISSION = PermissionMaker.makeResourcePermission("jeus.jms", "connect");
	public static final Permission DESTINATION_PERMISSION = PermissionMaker.makeResourcePermission("jeus.jms", "createDestination");

	private final String name;
	private final AvailabilityEntry entry;
	private final JeusLogger accessLogger;

	private volatile int state = 3;
	private volatile boolean activated;
	private volatile boolean suspended;

	/**
	 * The destinations that suspendEngine suspended, and only those, are resumed by resumeEngine.
	 */
	private final List<DestinationManager> suspendedProduction = new ArrayList<DestinationManager>();
	private final List<DestinationManager> suspendedConsumption = new ArrayList<DestinationManager>();

	private final List<ListHandler<?>> configurationObservers = new ArrayList<ListHandler<?>>();

	/**
	 * Registers itself as an MBean under the server.
	 */
	public JMSResource(String name, ObjectName parent, AvailabilityEntry entry) throws InstanceAlreadyExistsException {
		super(parent);
		this.name = name;
		this.entry = entry;
		this.accessLogger = JeusLogger.getLogger("jeus.jms.access");
		createMBean(name, J2EE_TYPE, parent, parentKeyMap, JEUS_TYPE);
	}

	protected String initPermissionName() {
		return "jeus.management.jms." + myNameString;
	}

	/**
	 * Order matters: the destination MBeans need their parent before any destination is made or
	 * restored; the store restores destinations and durable subscriptions; the configured ones that
	 * are not restored are made afterwards; distribution starts last.
	 */
	public synchronized void start() throws Exception {
		if (LogUtils.isLoggable(logger, JeusMessage_JMS5._6305_LEVEL))
			LogUtils.log(logger, JeusMessage_JMS5._6305_LEVEL, JeusMessage_JMS5._6305, name);
		state = 0;
		try {
			DestinationUtil.init(this);
			SubscriptionUtil.init();

			PersistenceStoreManager store = PersistenceStoreManager.getInstance();
			store.init();
			store.start();

			JmsResourceType resourceType = JMSConfig.getJmsResourceType();
			if (resourceType != null) {
				for (DestinationType destinationType : resourceType.getDestination()) {
					if (DestinationUtil.findLocalDestinationManager(destinationType.getName()) == null) {
						DestinationUtil.createDestinationManager(DestinationFactory.createDestination(destinationType));
					}
				}
			}
			if (DestinationUtil.getDeadLetterQueue() == null) {
				DestinationType deadLetterQueue = DestinationUtil.createDestinationType((byte) 81, DEAD_LETTER_QUEUE, null);
				DestinationUtil.createDestinationManager(DestinationFactory.createDestination(deadLetterQueue));
			}
			if (resourceType != null) {
				for (DurableSubscriptionType durable : resourceType.getDurableSubscription()) {
					SubscriptionUtil.addDurableSubscription(durable);
				}
			}
			for (ConnectionFactoryType factory : JMSConfig.getJmsServerType().getConnectionFactory()) {
				ConnectionFactoryUtil.addConnectionFactory(factory, this);
			}

			if (entry != null) {
				JMSEngine.getJMSClusterManager().init(entry);
			}
			DestinationUtil.startDistribution();
			if (entry != null) {
				JMSEngine.getJMSClusterManager().start();
				SubscriptionUtil.removeUnnecessaryDistributedTopicSubscriptionManagers();
			}

			activated = true;
			state = 1;
		} catch (Exception e) {
			state = 4;
			throw e;
		}
		if (LogUtils.isLoggable(logger, JeusMessage_JMS5._6306_LEVEL))
			LogUtils.log(logger, JeusMessage_JMS5._6306_LEVEL, JeusMessage_JMS5._6306, name);
	}

	/**
	 * Gives the engine's resources up so that another server can take them over.
	 */
	public void stop() {
		shutdownGracefully(-1L);
	}

	/**
	 * Closes the destinations within the given time (negative: no limit), then the subscriptions,
	 * the connection factories, the cluster and the store.
	 */
	@GracefulShutdown
	public synchronized long shutdownGracefully(long time) {
		if (!activated) {
			return time;
		}
		state = 2;
		activated = false;
		ConnectionFactoryUtil.removeConnectionFactories();
		DestinationUtil.preShutdown();
		if (entry != null) {
			JMSEngine.getJMSClusterManager().shutdown();
		}
		DestinationUtil.postShutdown(time);
		SubscriptionUtil.shutdown();
		PersistenceStoreManager.getInstance().shutdown();
		state = 3;
		if (LogUtils.isLoggable(logger, JeusMessage_JMS5._6307_LEVEL))
			LogUtils.log(logger, JeusMessage_JMS5._6307_LEVEL, JeusMessage_JMS5._6307, name);
		return time;
	}

	public boolean isActivated() {
		return activated;
	}

	public int getstate() {
		return state;
	}

	public boolean isSuspended() {
		return suspended;
	}

	/**
	 * Suspends production and consumption of every destination that is not suspended already.
	 */
	public synchronized void suspendEngine() {
		suspended = true;
		state = 3;
		for (DestinationManager manager : DestinationUtil.getAllDestinationManagers().toArray(new DestinationManager[0])) {
			try {
				manager.suspendProduction();
				suspendedProduction.add(manager);
			} catch (JMSException alreadySuspended) {
			}
			try {
				manager.suspendConsumption();
				suspendedConsumption.add(manager);
			} catch (JMSException alreadySuspended) {
			}
		}
		if (LogUtils.isLoggable(logger, JeusMessage_JMS5._6308_LEVEL))
			LogUtils.log(logger, JeusMessage_JMS5._6308_LEVEL, JeusMessage_JMS5._6308, name);
	}

	public synchronized void resumeEngine() {
		suspended = false;
		for (DestinationManager manager : suspendedProduction) {
			try {
				manager.resumeProduction();
			} catch (JMSException ignored) {
			}
		}
		for (DestinationManager manager : suspendedConsumption) {
			try {
				manager.resumeConsumption();
			} catch (JMSException ignored) {
			}
		}
		suspendedProduction.clear();
		suspendedConsumption.clear();
		state = 1;
		if (LogUtils.isLoggable(logger, JeusMessage_JMS5._6309_LEVEL))
			LogUtils.log(logger, JeusMessage_JMS5._6309_LEVEL, JeusMessage_JMS5._6309, name);
	}

	/**
	 * Takes over the store of a failed server: its destinations and messages join this engine's.
	 */
	public void initAndStartStore(String owner) throws Exception {
		PersistenceStoreManager store = PersistenceStoreManager.getInstance(owner);
		if (store == null) {
			throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._4249, owner);
		}
		store.init();
		store.start();
		DestinationUtil.startDistribution();
	}

	/**
	 * Hands a taken-over store back once every destination has let go of its messages. Returns
	 * false when this engine holds no store of that server.
	 */
	public boolean releaseStore(String owner) throws InterruptedException {
		PersistenceStoreManager store = PersistenceStoreManager.getInstance(owner);
		if (store == null) {
			return false;
		}
		Collection<DestinationManager> destinations = DestinationUtil.getAllDestinationManagers();
		CountDownLatch latch = new CountDownLatch(destinations.size());
		for (DestinationManager destination : destinations.toArray(new DestinationManager[0])) {
			destination.requestStoreRelease(latch, owner);
		}
		latch.await();
		store.shutdown();
		return true;
	}

	/**
	 * Registers with the host's configuration manager the handlers of the configuration lists that
	 * can change while the engine runs: destinations and durable subscriptions of the JMS resource
	 * (the cluster's when clustered), service channels of the engine.
	 */
	public synchronized void addConfigurationObservers() {
		String server = QueryFactory.getServer(JMSConfig.getServerName());
		String resource = JMSConfig.isClusterEnabled() ? QueryFactory.getJmsResourceInCluster(JMSConfig.getClusterName())
				: server + ".jmsResource";
		configurationObservers.add(new DestinationAddRemoveHandler());
		configurationObservers.add(new DurableSubscriptionAddRemoveHandler());
		configurationObservers.add(new JmsServiceConfigAddRemoveHandler());
		for (ListHandler<?> handler : configurationObservers) {
			ConfigurationManager.getInstance().addObserver(
					handler instanceof JmsServiceConfigAddRemoveHandler ? server + ".jmsEngine" : resource, handler);
		}
	}

	public synchronized void removeConfigurationObserver() {
		for (ListHandler<?> handler : configurationObservers) {
			ConfigurationManager.getInstance().removeObserver(handler);
		}
		configurationObservers.clear();
	}

	public JeusLogger getAccessLogger() {
		return accessLogger;
	}

	// ////////////////////////////// MBean ///////////////////////////////

	public void addConnectionFactory(String type, String name, String exportName, int maxThread, String clientID)
			throws JMSException {
		ConnectionFactoryType factoryType;
		try {
			factoryType = ConnectionFactoryUtil.createFactoryType(type, name, exportName, clientID);
		} catch (IllegalArgumentException e) {
			throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._4250, type);
		}
		factoryType.setMaxSessionThread(maxThread);
		ConnectionFactoryUtil.addConnectionFactory(factoryType, this);
	}

	public void removeConnectionFactory(String name) throws JMSException {
		ConnectionFactoryUtil.removeConnectionFactory(name);
	}

	public void addQueueDestination(String name, String exportName) throws JMSException {
		addDestination((byte) 81, name, exportName);
	}

	public void addTopicDestination(String name, String exportName) throws JMSException {
		addDestination((byte) 84, name, exportName);
	}

	public void addDestination(byte type, String name, String exportName) throws JMSException {
		DestinationType destinationType = DestinationUtil.createDestinationType(type, name, exportName);
		DestinationManager manager = DestinationUtil.createDestinationManager(DestinationFactory.createDestination(destinationType));
		manager.startDistribution();
	}

	public void removeDestination(String name) throws JMSException {
		DestinationUtil.removeDestination(name);
	}

	public List<ObjectName> getJMSConnectionFactoryResourceNames() {
		List<ObjectName> names = new ArrayList<ObjectName>();
		for (JMSConnectionFactoryResource resource : ConnectionFactoryUtil.getResources()) {
			names.add(resource.getObjectName());
		}
		return names;
	}

	public JMSClientEntryInfo[] getDetailedClientsInfo() {
		List<JMSClientEntryInfo> infos = new ArrayList<JMSClientEntryInfo>();
		for (JMSClientEntry client : JMSEngine.getJMSServiceChannelManager().getAllClientEntries()) {
			infos.add(new JMSClientEntryInfo(client.getName(), client.getRemoteAddress(), client.getStartTime()));
		}
		return infos.toArray(new JMSClientEntryInfo[infos.size()]);
	}

	/**
	 * Null when no client entry has the name.
	 */
	public JMSClientStats getEntryStats(String entryName) {
		JMSClientEntry client = JMSEngine.getJMSServiceChannelManager().findClientEntry(entryName);
		return (client == null) ? null : client.getStats().toValueObject();
	}

	public XAParticipantInfo[] getPendingXAParticipantInfos() {
		return JMSEngine.getJMSTransactionManager().getPendingXAParticipantInfos();
	}

	public void commit(long id) throws XAException {
		JMSEngine.getJMSTransactionManager().commit(id);
	}

	@Override
	public String toString() {
		return name;
	}
}
