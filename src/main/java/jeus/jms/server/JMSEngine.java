/*
 * Runs the JMS server as a single engine instance that the server lifecycle and the availability
 * agent both drive. createEngine publishes the instance to the static getters and builds the
 * JMSResource. In cluster mode it then hands control to an availability agent that calls activate
 * and deactivate later; otherwise it activates for start-up at once. startEngine, stopEngine and
 * destroyEngine then run the usual lifecycle around that. The availability callbacks hold the
 * write side of one ReadWriteLock and run under a code-subject login. coveringServers records
 * whose stores this engine is currently serving.
 */
package jeus.jms.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.availability.management.ActivationReason;
import javax.availability.management.AvailabilityAgentFactory;
import javax.availability.management.AvailabilityAgentService;
import javax.availability.management.AvailabilityContainerController;
import javax.availability.management.AvailabilityException;
import javax.availability.management.AvailabilityUnitController;
import javax.availability.management.DeactivationReason;
import javax.availability.management.HealthState;
import javax.jms.JMSException;
import javax.management.ObjectName;

import jeus.ejb.container3.MDBLazyConnector;
import jeus.jms.common.JeusJMSProperties;
import jeus.jms.common.util.JMSExceptionFactory;
import jeus.jms.common.util.JMSRequestManager;
import jeus.jms.common.util.log.JeusMessage_JMS;
import jeus.jms.common.util.log.JeusMessage_JMS5;
import jeus.jms.common.util.log.JeusMessage_JMSText;
import jeus.jms.extension.amqp.AmqpServer;
import jeus.jms.server.availability.AvailabilityAgentConfig;
import jeus.jms.server.availability.AvailabilityAgentConstants;
import jeus.jms.server.availability.AvailabilityAgentExtension;
import jeus.jms.server.availability.AvailabilityEntry;
import jeus.jms.server.availability.AvailabilityEntryFactory;
import jeus.jms.server.cluster.JMSClusterProperties;
import jeus.jms.server.cluster.facility.impl.JMSClusterManager;
import jeus.jms.server.comm.JMSServiceChannelManager;
import jeus.jms.server.config.JMSConfig;
import jeus.jms.server.manager.ThreadExecuteManager;
import jeus.jms.server.manager.produce.MessageProduceManager;
import jeus.jms.server.mbean.JMSResource;
import jeus.jms.server.xa.JMSTransactionManager;
import jeus.security.base.SecurityCommonService;
import jeus.server.JeusEngine;
import jeus.server.Server;
import jeus.server.service.internal.JEUSGroupManagementService;
import jeus.util.Runner;
import jeus.util.grace.GracefulShutdown;
import jeus.util.grace.GracefulnessSupport;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessageBundles;

/**
 * Acts both as the server's engine (create, start, stop, destroy) and as the availability
 * container controller that the agent activates, deactivates, terminates and health-checks.
 */
public final class JMSEngine implements AvailabilityAgentConstants, AvailabilityContainerController, JeusEngine {
	
	private final static JeusLogger logger = JeusLogger.getLogger(JMSEngine.class);
	private String engineName;
	
	/**
	 * Created as true in createEngine; startEngine moves it to false and stopEngine back to true,
	 * each by compareAndSet, so each transition happens at most once per cycle.
	 */
	private AtomicBoolean shutdown;
	
	/**
	 * True only while deactivate is stopping the resource for a switch-over; isSwitchingover
	 * exposes it.
	 */
	private AtomicBoolean switchingover;
	
	private JMSResource resource;
	private final JMSTransactionManager transactionManager;
	private final JMSClusterManager clusterManager;
	private final JMSRequestManager manager;
	private final JMSServiceChannelManager serviceChannelManager;
	/**
	 * activate, deactivate and terminateGracefully take its write lock; getLock hands the same
	 * lock out.
	 */
	private final ReadWriteLock lock;
	private MessageProduceManager produceManager;
	
	private AvailabilityEntry entry;
	private AvailabilityAgentService availabilityAgentService;
	
	/**
	 * Holds the server's own name after start-up and each recoveree after a successful fail-over;
	 * switch-over removes names, and an empty set triggers deactivation.
	 */
	private Set<String> coveringServers = new HashSet<String>();
	
	/**
	 * Assigned at the start of createEngine; the static getters below dereference it, so they rely
	 * on createEngine having run.
	 */
	private static JMSEngine engine;
	private static long engineStartTime;

	/**
	 * The name this engine's store and entries go by; the server's name until a switch-over
	 * takes another server's store (PersistenceStoreManager.switchStore).
	 */
	private volatile String brokerName;

	public static JMSEngine getJMSEngine() {
		return engine;
	}

	public static JMSResource getJMSResource() {
		return engine.resource;
	}
	
	public static JMSTransactionManager getJMSTransactionManager(){
		return engine.transactionManager;
	}
	
	public static JMSClusterManager getJMSClusterManager() {
		return engine.clusterManager;
	}
	
	public static AvailabilityEntry getJMSAvailabilityEntry() {
		return engine.entry;
	}

	public static JMSServiceChannelManager getJMSServiceChannelManager() {
		return engine.serviceChannelManager;
	}

	/**
	 * Stores, produces and acknowledges the messages of the producers, on a Disruptor ring or on
	 * serial queues (JeusJMSProperties.DISRUPTOR_ENABLE).
	 */
	public static MessageProduceManager getMessageProduceManager() {
		return engine.produceManager;
	}

	/**
	 * Checks both references, so it can be called before createEngine has run.
	 */
	public static boolean isSwitchingover() {
		return engine != null && engine.switchingover != null && engine.switchingover.get();
	}
	
	/**
	 * Only the managers that need no configuration are built here; resource, entry and
	 * produceManager come later, in createEngine and activateInternal.
	 */
	public JMSEngine() {
		transactionManager = new JMSTransactionManager();
		clusterManager = new JMSClusterManager();
		manager = new JMSRequestManager();
		serviceChannelManager = new JMSServiceChannelManager();
		lock = new ReentrantReadWriteLock();
	}
	
	@Override
	public void validateEngine() throws Exception {
	}
	
	private ObjectName parentName() {
		return Server.getObjectName();
	}
	
	/**
	 * False both before startEngine has run and after stopEngine.
	 */
	public boolean isRunning() {
		return !shutdown.get();
	}
	
	public synchronized void shutdown(){
		stopEngine(-2L);
		destroyEngine();
	}
	
	public static long getEngineStartTime(){
		return engineStartTime;
		
	}

	public void init(AvailabilityAgentService availabilityAgentService) throws AvailabilityException {
		this.availabilityAgentService = availabilityAgentService;
	}

	/**
	 * The write lock is taken before the login, so an interrupt while waiting becomes an
	 * AvailabilityException with nothing to undo; the finally releases both.
	 */
	public void activate(ActivationReason activationReason,	Map<String, String> additionalInfo) throws AvailabilityException {
		try {
			this.lock.writeLock().lockInterruptibly();
		} catch (InterruptedException e) {
			throw new AvailabilityException(e);
		}
		SecurityCommonService.loginCodeSubjectWithRuntimeException();
		if (logger.isLoggable(JeusMessage_JMS5._6830_LEVEL)) {
			logger.log(JeusMessage_JMS5._6830_LEVEL, JeusMessage_JMS5._6830, engineName, activationReason);
		}
		try {
			// FAIL_OVER without a recoveree entry does nothing, while SWITCH_OVER without one is
			// handled as a plain start-up.
			switch (activationReason) {
				case START_UP:
					this.handleStartUp();
					break;
				case FAIL_OVER:
					if (additionalInfo.containsKey("availability-agent-recoveree")) {
						String recoveree = additionalInfo.get("availability-agent-recoveree");
						/**
						 * coveringServer too many and failoverCheckCount small has a opportunity to request several times.
						 * so just once
						 */
						if (! this.coveringServers.contains(recoveree)) {
							this.handleFailOver(recoveree);
						}
					}
					break;
				case SWITCH_OVER:
					if (additionalInfo.containsKey("availability-agent-recoveree")) {
						String recoveree = additionalInfo.get("availability-agent-recoveree");
						this.handleSwtichOver(recoveree);
					} else {
						this.handleStartUp();
					}
					break;
			}
		} catch (Exception ex) {
			if (logger.isLoggable(JeusMessage_JMS5._6823_LEVEL)) {
				logger.log(JeusMessage_JMS5._6823_LEVEL, JeusMessage_JMS5._6823, ex);
			}
			// stopEngine closes what the activation opened, though startEngine never ran
			this.shutdown.set(false);
			this.shutdown();
			throw new AvailabilityException(ex);
		} finally {
			this.lock.writeLock().unlock();
			SecurityCommonService.logoutWithRuntimeException();
		}
	}
	
	/**
	 * Returns at once if the resource is already active, so the second and later fail-overs only
	 * add stores. Otherwise it initializes the channels, starts the resource, builds the produce
	 * manager and then starts the channels, in that order.
	 */
	protected void activateInternal() throws Exception{
		if (resource.isActivated()) {
			return;
		}
		this.serviceChannelManager.initialize();
		this.resource.start();
		this.produceManager = MessageProduceManager.createManager();
		this.produceManager.init();
		this.serviceChannelManager.start();
		if (JeusJMSProperties.USE_AMQP_LISTENER) {
			AmqpServer.getInstance().start();
		}
	}
	
	protected void handleStartUp() throws Exception {
		activateInternal();
		if (logger.isLoggable(JeusMessage_JMS5._6822_LEVEL)) {
			logger.log(JeusMessage_JMS5._6822_LEVEL, JeusMessage_JMS5._6822, JMSConfig.getServerName());
		}
		// Adding its own name means switching back another recoveree never empties the set.
		// Example: start-up gives {A}, fail-over of B gives {A, B}, switch-over of B leaves {A}
		// and the engine stays active.
		this.coveringServers.add(JMSConfig.getServerName());
	}
	
	/**
	 * Releases the recoveree's store before dropping its name. On a standby covering only B, {B}
	 * becomes {} and it deactivates. deactivate takes the write lock again on the same thread,
	 * which the reentrant lock allows.
	 */
	private void handleSwtichOver(String recoveree) throws AvailabilityException {
		try {
			this.resource.releaseStore(recoveree);
			this.coveringServers.remove(recoveree);
			if (this.coveringServers.isEmpty()) {
				this.deactivate(DeactivationReason.SWITCH_OVER);
				this.entry.informEntryReady();
			}
		} catch (Exception e) {
			if (logger.isLoggable(JeusMessage_JMS5._6829_LEVEL)) {
				logger.log(JeusMessage_JMS5._6829_LEVEL, JeusMessage_JMS5._6829, e);
			}
			throw new AvailabilityException(e);
		}
	}
	
	/**
	 * The recoveree is recorded only after activation, store start and the MDB connect all
	 * succeed, so a failed attempt can be requested again.
	 */
	private void handleFailOver(String recoveree) throws Exception {
		try {
			activateInternal();
			this.resource.initAndStartStore(recoveree);
			MDBLazyConnector.connect();
			this.coveringServers.add(recoveree);
		} catch (Exception ex){
			if (logger.isLoggable(JeusMessage_JMS5._6828_LEVEL)) {
				logger.log(JeusMessage_JMS5._6828_LEVEL, JeusMessage_JMS5._6828, ex);
			}
			/*
			 * If one server covers multiple servers exception is thrown repeatedly.
			 * a good solution is to check whether a single server is down, but we cannot know that
			 * if exception is thrown by mis-configuration or exception for this server to be activated.
			 * so if it covers multiple servers, no need to stop this one.
			 */
			if( coveringServers.isEmpty() ){
				// Rethrown only when this engine covers nobody yet; activate's catch then shuts
				// the engine down.
				throw ex;
			}
		}
	}

	/**
	 * Acts only for a switch-over on a server that is not the active one; every other reason
	 * returns without doing anything.
	 */
	public void deactivate(DeactivationReason deactivationReason) throws AvailabilityException {
		if ((DeactivationReason.SWITCH_OVER == deactivationReason) && !JMSConfig.isActiveServer()) {
			SecurityCommonService.loginCodeSubjectWithRuntimeException();
			try {
				lock.writeLock().lockInterruptibly();
			} catch (InterruptedException e) {
				throw new AvailabilityException(e);
			}
			if (logger.isLoggable(JeusMessage_JMS5._6825_LEVEL)) {
				logger.log(JeusMessage_JMS5._6825_LEVEL, JeusMessage_JMS5._6825);
			}
			try {
				// This early return still passes through the finally, which clears the flag and
				// releases the lock.
				if (( ! this.resource.isActivated()) || (! switchingover.compareAndSet(false, true))) {
					return;
				}
				this.resource.stop();
				this.transactionManager.clear();
			} catch (Exception ex) {
				if (logger.isLoggable(JeusMessage_JMS5._6826_LEVEL)) {
					logger.log(JeusMessage_JMS5._6826_LEVEL, JeusMessage_JMS5._6826, ex);
				}
				// A failed stop takes the whole engine down before reporting the error to the
				// agent.
				this.shutdown();
				throw new AvailabilityException(ex);
			} finally {
				switchingover.set(false);
				lock.writeLock().unlock();
				SecurityCommonService.logoutWithRuntimeException();
			}
			if (logger.isLoggable(JeusMessage_JMS5._6827_LEVEL)) {
				logger.log(JeusMessage_JMS5._6827_LEVEL, JeusMessage_JMS5._6827);
			}
		}
	}
	
	/**
	 * Shuts the entry down first, then readies the channels for shutdown, drains the resource
	 * within gracePeriod and closes the channels last. The entry exists only in cluster mode and
	 * the resource may not have been built, hence the null checks.
	 */
	@GracefulShutdown
	public void terminateGracefully(long gracePeriod) throws AvailabilityException {
		SecurityCommonService.loginCodeSubjectWithRuntimeException();
		try {
			lock.writeLock().lockInterruptibly();
		} catch (InterruptedException e) {
			throw new AvailabilityException(e);
		}
		try {
			if (this.entry != null) {
				this.entry.shutdown();
			}
			this.serviceChannelManager.prepareShutdown();
			if (this.resource != null) {
				GracefulnessSupport.shutdownGracefully(this.resource, gracePeriod);
			}
			this.serviceChannelManager.shutdown();
		} catch (Exception ex) {
			throw new AvailabilityException(ex);
		} finally {
			lock.writeLock().unlock();
			SecurityCommonService.logoutWithRuntimeException();
		}
	}

	public void terminate() throws AvailabilityException {
		terminateGracefully(-2L);			
	}

	/**
	 * Maps resource states 0 and 1 to HEALTHY and 4 to ERROR_CANNOT_RECOVER; any other value, for
	 * example 2, gives ERROR_TRYING_TO_RECOVER.
	 */
	public HealthState checkHealth() throws AvailabilityException {
		SecurityCommonService.loginCodeSubjectWithRuntimeException();
		try {
			int totalState = this.resource.getstate();
			switch (totalState) {
				case 0:
				case 1:
					return HealthState.HEALTHY;
				case 4:
					return HealthState.ERROR_CANNOT_RECOVER;
				default:
					return HealthState.ERROR_TRYING_TO_RECOVER;
			}
		} finally {
			SecurityCommonService.logoutWithRuntimeException();
		}
	}

	public AvailabilityUnitController instantiateAvailabilityUnit(String availabilityUnitName, AvailabilityAgentService availabilityAgentService) throws AvailabilityException {
		throw new UnsupportedOperationException();
	}

	/**
	 * Publishes this as the static engine first and sets up the thread pools, whose internal pool
	 * the agent needs later. The first element of args is the engine name.
	 */
	public synchronized void createEngine(List<String> args) throws Exception {
		engine = this;
		ThreadExecuteManager.init(JMSConfig.getThreadPoolType());
		if (args != null) {
			engineName = args.get(0);
		}
		engineStartTime = System.currentTimeMillis();
		
		// The license checks run in order, so the first one that fails decides which message is
		// thrown.
		if (! Runner.checkLicenseEdition(3)) {
			throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._2);
		}else if (JMSConfig.isClusterEnabled() && ! Runner.checkLicenseEdition(5)) {
			throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._3);
		}else if (!JMSConfig.isActiveServer() && !Runner.checkLicenseEdition(5)) {
			throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._4);
		}

		// Starting at true lets startEngine's compareAndSet(true, false) succeed once after each
		// createEngine.
		shutdown = new AtomicBoolean(true);
		switchingover = new AtomicBoolean(false);
		
		if (JMSConfig.isClusterEnabled()) {
			AvailabilityEntryFactory factory = AvailabilityEntryFactory.getClusterEntryFactory(JMSClusterProperties.AVAILABILITY_MANAGEMENT_PROVIDER);
			this.entry = factory.createClusterEntry(JEUSGroupManagementService.getClusterSCFContext());
		}
		
		try {
			AvailabilityAgentConfig config = new AvailabilityAgentConfig();
			// In cluster mode the agent is typed ACTIVE or STANDBY, given the fail-over count and
			// a timeout in seconds, and the entry is started before the resource is built around
			// it. agent.init receives this engine as its controller, so activation arrives later
			// through activate.
			if (JMSConfig.isClusterEnabled()) {
				config.setAgentType(JMSConfig.isActiveServer() ? AvailabilityAgentConfig.Type.ACTIVE : AvailabilityAgentConfig.Type.STANDBY);
				config.setFailoverCheckCount(JMSConfig.getJmsServerType().getFailoverCheckCount());
				config.setResponseTimeout(JMSConfig.getJmsServerType().getFailoverCheckTimeout().intValue(), TimeUnit.SECONDS);
				if ( ! JMSConfig.isActiveServer()) {
					// On a standby, MDB connections wait until the resource is activated;
					// handleFailOver calls MDBLazyConnector.connect once it is.
					MDBLazyConnector.setChecker(new MDBLazyConnectCheckerImpl());
				}
				AvailabilityAgentExtension agent =	(AvailabilityAgentExtension) AvailabilityAgentFactory.instantiateAvailabilityAgent(config);
				this.entry.setAgent(agent);
				this.entry.registerAvailabilityEventListener(agent);
				this.entry.init();
				this.entry.start();
	
				resource = new JMSResource(engineName, this.parentName(), this.entry);
				agent.init(this, ThreadExecuteManager.getInternalThreadPool(), config);
			} else {
				resource = new JMSResource(engineName, this.parentName(), null);
				this.activate(ActivationReason.START_UP, new HashMap<String, String>());
			}
		} catch (AvailabilityException ex) {
			this.shutdown();
			throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._1, ex);
		}
	}

	/**
	 * Runs only on the first call after createEngine; later calls return at once.
	 */
	public synchronized void startEngine() throws Exception {
		if (!shutdown.compareAndSet(true, false)) {
			return;
		}
		resource.addConfigurationObservers();
	}

	public void notifyServerShutdown() {}

	public void blockNewRequests() {}

	/**
	 * On a second call, or before startEngine, returns graceperiod unchanged. Otherwise the
	 * returned value is whatever GracefulnessSupport.shutdownGracefully returns for this engine,
	 * and any Throwable is swallowed so destroyEngine can still follow.
	 */
	public synchronized long stopEngine(long graceperiod) {
		if (!shutdown.compareAndSet(false, true)) {
			return graceperiod;
		}
		try {
			resource.removeConfigurationObserver();
			graceperiod = GracefulnessSupport.shutdownGracefully(this, graceperiod);
		} catch (Throwable ignored) {
		}
		return graceperiod;
	}

	/**
	 * produceManager exists only once activateInternal has run, and resource only after
	 * createEngine, hence the null checks; the thread pools are shut last.
	 */
	public synchronized void destroyEngine() {
		if (produceManager != null) {
			produceManager.shutdown();
		}
		if (resource != null) {
			resource.destroyMBean();
		}
		ThreadExecuteManager.shutdown();
	}

	public void reportSevereError(Throwable throwable) {
		if (logger.isLoggable(JeusMessage_JMS5._6352_LEVEL)) {
			logger.log(JeusMessage_JMS5._6352_LEVEL, JeusMessage_JMS5._6352, throwable);
		}
		// availabilityAgentService is set only by init, so without it the error is logged and the
		// engine stopped, but nothing is reported.
		stopEngine(-2L);
		if (availabilityAgentService != null) {
			availabilityAgentService.reportError(HealthState.ERROR_CANNOT_RECOVER);
		}
	}

	/**
	 * Tears down like stopEngine plus part of destroyEngine, then reruns createEngine with the
	 * saved name and startEngine. A failure there is only logged.
	 */
	public void restart() {
		if (logger.isLoggable(JeusMessage_JMS5._6354_LEVEL)) {
			logger.log(JeusMessage_JMS5._6354_LEVEL, JeusMessage_JMS5._6354);
		}
		stopEngine(-2L);
		if (produceManager != null) {
			produceManager.shutdown();
		}
		resource.destroyMBean();
		try {
			ArrayList<String> arg = new ArrayList<String>(1);
			arg.add(engineName);
			createEngine(arg);
			startEngine();
		} catch (Exception e) {
			if (logger.isLoggable(JeusMessage_JMS5._6353_LEVEL)) {
				logger.log(JeusMessage_JMS5._6353_LEVEL, JeusMessage_JMS5._6353, e);
			}
		}
	}

	public boolean isSuspended() {
		return resource.isSuspended();
	}
	
	public synchronized void suspend() throws JMSException {
		try {
			SecurityCommonService.loginCodeSubjectWithRuntimeException();
			// Only a running (state 1) resource is suspended.
			if (resource == null || resource.getstate() != 1) {
				return;
			}
			resource.suspendEngine();
		}finally {
			SecurityCommonService.logoutWithRuntimeException();
		}
	}

	/**
	 * Calls resumeEngine for any state other than 1, not only for a suspended one.
	 */
	public synchronized void resume() throws JMSException {
		try {
			SecurityCommonService.loginCodeSubjectWithRuntimeException();
			if (resource == null || resource.getstate() == 1) {
				return;
			}
			resource.resumeEngine();
		} finally {
			SecurityCommonService.logoutWithRuntimeException();
		}
	}

	/**
	 * Falls back to the server name until setBrokerName stores another name; volatile so readers
	 * on other threads see a switch.
	 */
	public String getBrokerName() {
		return brokerName == null ? JMSConfig.getServerName() : brokerName;
	}

	public void setBrokerName(String brokerName) {
		this.brokerName = brokerName;
	}

	public JMSRequestManager getRequestManager() {
		return manager;
	}
	
	public ReadWriteLock getLock() {
		return lock;
	}
	
	public String toString() {
		return JeusMessageBundles.getMessage(JeusMessage_JMSText._35241, new Object[] {engineName} );
	}
}
