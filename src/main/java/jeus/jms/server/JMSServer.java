/*
 * Runs the JMS engine as a process-wide singleton and serves as the availability controller that
 * starts, hands over and stops the local JMS resource. createEngine records this instance in the
 * static field, checks license editions and registers the engine MBean. With clustering, it wires
 * an availability entry and an active or standby agent, then hands this object to the agent as
 * controller. Without clustering, it activates the resource at once. activate, deactivate and
 * terminateGracefully all hold the local broker's write lock, and most public operations wrap
 * their work in a code-subject login that a finally block undoes. Shutdown runs stopEngine, which
 * does its work once per createEngine, and then destroyEngine.
 */
package jeus.jms.server;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;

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
import jeus.jms.common.util.JMSExceptionFactory;
import jeus.jms.common.util.log.JeusMessage_JMS;
import jeus.jms.common.util.log.JeusMessage_JMS5;
import jeus.jms.common.util.log.LogUtils;
import jeus.jms.server.availability.AvailabilityAgentConfig;
import jeus.jms.server.availability.AvailabilityAgentConstants;
import jeus.jms.server.availability.AvailabilityAgentExtension;
import jeus.jms.server.availability.AvailabilityEntry;
import jeus.jms.server.availability.AvailabilityEntryFactory;
import jeus.jms.server.cluster.JMSClusterProperties;
import jeus.jms.server.comm.JMSBroker;
import jeus.jms.server.config.JMSConfig;
import jeus.jms.server.manager.ThreadPoolManager;
import jeus.jms.server.mbean.JMSEngineMo;
import jeus.jms.server.mbean.JMSResource;
import jeus.security.base.SecurityCommonService;
import jeus.server.JeusEngine;
import jeus.server.Server;
import jeus.server.service.internal.JEUSGroupManagementService;
import jeus.util.Runner;
import jeus.util.grace.GracefulShutdown;
import jeus.util.grace.GracefulnessSupport;
import jeus.util.logging.JeusLogger;
import jeus.xml.binding.jeusDD.JmsActiveType;
import jeus.xml.binding.jeusDD.JmsStandbyType;

/**
 * Static methods reach the running instance through the server field, which createEngine sets, so
 * they see the most recently created engine.
 */
public final class JMSServer implements AvailabilityAgentConstants, AvailabilityContainerController, JeusEngine {
	private static final JeusLogger logger = LogUtils.getLogger(JMSServer.class);

	private String serverName;

	/**
	 * Set by the first stopEngine call so that the graceful stop runs only once; createEngine
	 * replaces it with a new false flag, which lets restart stop the engine again.
	 */
	private AtomicBoolean shutdown;
	/**
	 * True while deactivate stops the resource for a switch-over; isSwitchingover exposes it and
	 * deactivate's finally block clears it.
	 */
	private AtomicBoolean switchingover;
	private JMSResource resource;
	private JMSEngineMo engine;
	private AvailabilityAgentService availabilityAgentService;
	/**
	 * Assigned only in the cluster branch of createEngine and null otherwise, hence the null check
	 * in terminateGracefully.
	 */
	private AvailabilityEntry entry;

	/**
	 * Null until createEngine runs.
	 */
	private static JMSServer server;
	/**
	 * Reset by every createEngine call, so a restart moves it forward.
	 */
	private static long serverStartTime;

	public void validateEngine() throws Exception {
	}

	private ObjectName parentName() {
		return Server.getObjectName();
	}

	public synchronized static JMSServer getJMSServer() {
		return server;
	}

	/**
	 * State 1 means running; the check reads the static instance's resource rather than this
	 * object's.
	 */
	public boolean isRunning() {
		SecurityCommonService.loginCodeSubjectWithRuntimeException();

		try {
			return server != null && server.resource.getstate() == 1;
		} finally {
			SecurityCommonService.logoutWithRuntimeException();
		}
	}

	public static boolean isSwitchingover() {
		// switchingover is null before createEngine, so it is tested before get is called.
		return server != null && server.switchingover != null && server.switchingover.get();
	}

	/**
	 * stopEngine does nothing after the first call, but destroyEngine runs every time.
	 */
	public synchronized void shutdown() {
		stopEngine(-1);
		destroyEngine();
	}

	public static long getServerStartTime() {
		return serverStartTime;
	}

	@Override
	public void init(AvailabilityAgentService availabilityAgentService) throws AvailabilityException {
		this.availabilityAgentService = availabilityAgentService;
	}

	@Override
	public void activate(ActivationReason reason, Map<String, String> parameters) throws AvailabilityException {
		// The lock is taken before login, so an interrupt wraps and throws without leaving a login
		// to undo.
		Lock lock = JMSBroker.getLocalBroker().getLock().writeLock();
		try {
			lock.lockInterruptibly();
		} catch (InterruptedException ignored) {
			throw new AvailabilityException(ignored);
		}

		SecurityCommonService.loginCodeSubjectWithRuntimeException();

		try {
			// An engine that is already running only adopts or releases another owner's store. For
			// example, FAIL_OVER with recoveree X starts X's store and connects MDBs; SWITCH_OVER
			// releases the store and, if that succeeded, deactivates and signals the entry. Any
			// other reason just returns.
			if (isRunning()) { // already started
				String owner = parameters.get("availability-agent-recoveree");
				if (reason.equals(ActivationReason.FAIL_OVER) && parameters.containsKey("availability-agent-recoveree")) {

					try {
						resource.initAndStartStore(owner);
						MDBLazyConnector.connect();
					} catch (Exception exception) {
						exception.printStackTrace();
						throw new AvailabilityException(exception);
					}
				} else if (reason.equals(ActivationReason.SWITCH_OVER)) {
					try {
						if (resource.releaseStore(owner)) {
							deactivate(DeactivationReason.SWITCH_OVER);
							entry.informEntryReady();
						}
					} catch (Exception exception) {
						exception.printStackTrace();
						throw new AvailabilityException(exception);
					}
				}
				return;
			}

			// First activation: start the resource and log the broker name.
			resource.start();

			if (LogUtils.isLoggable(logger, JeusMessage_JMS5._6822_LEVEL)) {
				LogUtils.log(logger, JeusMessage_JMS5._6822_LEVEL, JeusMessage_JMS5._6822, JMSBroker.getLocalBroker().getBrokerName());
			}
		} catch (Exception exception) {
			if (LogUtils.isLoggable(logger, JeusMessage_JMS5._6823_LEVEL)) {
				LogUtils.log(logger, JeusMessage_JMS5._6823_LEVEL, JeusMessage_JMS5._6823, exception);
			}
			// A failed start stops and destroys the engine before the error is rethrown.
			shutdown();

			throw new AvailabilityException(exception);
		} finally {
			// Runs after the early return as well, so the lock and login are always released.
			lock.unlock();
			SecurityCommonService.logoutWithRuntimeException();
		}
	}

	public void deactivate(DeactivationReason reason) throws AvailabilityException {
		// Acts only on a switch-over when failover is configured with a standby type; any other
		// reason returns without doing anything.
		if (DeactivationReason.SWITCH_OVER == reason && JMSConfig.isSetFailOver() && JMSConfig.getStandbyType() != null) {
			SecurityCommonService.loginCodeSubjectWithRuntimeException();

			Lock lock = JMSBroker.getLocalBroker().getLock().writeLock();
			try {
				lock.lockInterruptibly();
			} catch (InterruptedException ignored) {
				throw new AvailabilityException(ignored);
			}

			if (LogUtils.isLoggable(logger, JeusMessage_JMS5._6825_LEVEL)) {
				LogUtils.log(logger, JeusMessage_JMS5._6825_LEVEL, JeusMessage_JMS5._6825);
			}

			try {
				// Not running: return at once, and the finally block still unlocks and logs out.
				if (resource.getstate() != 1) { // Inactive
					return;
				}

				// Only the caller that flips the flag from false to true stops the resource.
				if (!switchingover.compareAndSet(false, true)) {
					return;
				}
				if (resource != null) {
					resource.stop();
				}
			} catch (Exception exception) {
				if (LogUtils.isLoggable(logger, JeusMessage_JMS5._6826_LEVEL)) {
					LogUtils.log(logger, JeusMessage_JMS5._6826_LEVEL, JeusMessage_JMS5._6826, exception);
				}
				shutdown();
				throw new AvailabilityException(exception);
			} finally {
				switchingover.set(false);
				lock.unlock();
				SecurityCommonService.logoutWithRuntimeException();
			}
			// Reached only when the try block finishes without returning.
			if (LogUtils.isLoggable(logger, JeusMessage_JMS5._6827_LEVEL)) {
				LogUtils.log(logger, JeusMessage_JMS5._6827_LEVEL, JeusMessage_JMS5._6827);
			}
		}
	}

	/**
	 * Counts the same states, 0 and 1, that checkHealth reports as healthy.
	 */
	public boolean isActivated() {
		return resource.getstate() == 0 || resource.getstate() == 1;
	}

	@GracefulShutdown
	public void terminateGracefully(long maxWaitTime) throws AvailabilityException {
		SecurityCommonService.loginCodeSubjectWithRuntimeException();

		Lock lock = JMSBroker.getLocalBroker().getLock().writeLock();
		try {
			lock.lockInterruptibly();
		} catch (InterruptedException exception) {
			throw new AvailabilityException(exception);
		}

		try {
			if (entry != null) {
				entry.shutdown();
			}
			if (resource != null) {
				GracefulnessSupport.shutdownGracefully(resource, maxWaitTime);
			}
		} catch (Exception ignored) {
		} finally {
			lock.unlock();

			SecurityCommonService.logoutWithRuntimeException();
		}
	}

	public void terminate() throws AvailabilityException {
		terminateGracefully(-1);
	}

	@Override
	public HealthState checkHealth() throws AvailabilityException {
		SecurityCommonService.loginCodeSubjectWithRuntimeException();

		try {
			int state = resource.getstate();
			switch (state) {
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

	/**
	 * Always throws; this controller creates no availability units.
	 */
	public AvailabilityUnitController instantiateAvailabilityUnit(String unitId, AvailabilityAgentService availabilityAgentService) throws AvailabilityException {
		throw new AvailabilityException("Unsupported operation.");
	}

	/**
	 * The thread pool is initialised first because the agent later takes its internal pool.
	 * License checks need edition 3 for any engine and edition 5 for clustering or failover, and
	 * they throw before any MBean is made. The first startup argument becomes the server name, and
	 * a null list keeps the previous name.
	 */
	public synchronized void createEngine(List<String> startupArgumentList) throws Exception {
		ThreadPoolManager.init(JMSConfig.getThreadPoolType());
		server = this;
		if (startupArgumentList != null) {
			serverName = startupArgumentList.get(0);
		}
		serverStartTime = System.currentTimeMillis();

		JMSBroker broker = JMSBroker.getLocalBroker();
		broker.setBrokerName(JMSConfig.getServerType().getName());

		if (!Runner.checkLicenseEdition(3)) {
			throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._2);
		}
		if (JMSConfig.isClusterEnabled() && !Runner.checkLicenseEdition(5)) {
			throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._3);
		}
		if (JMSConfig.isSetFailOver() && !Runner.checkLicenseEdition(5)) {
			throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._4);
		}

		this.shutdown = new AtomicBoolean(false);
		this.switchingover = new AtomicBoolean(false);

		engine = JMSEngineMo.createMBean(serverName, parentName(), this);

		try {
			AvailabilityAgentConfig config = new AvailabilityAgentConfig();
			// Standby agent when failover has a standby type; otherwise active, with the active
			// section optional and only its response timeout applied.
			if (JMSConfig.isClusterEnabled()) {
				AvailabilityEntryFactory entryFactory = AvailabilityEntryFactory.getClusterEntryFactory(JMSClusterProperties.AVAILABILITY_MANAGEMENT_PROVIDER);
				entry = entryFactory.createClusterEntry(JEUSGroupManagementService.getJeusClusterGMS());
				if (JMSConfig.isSetFailOver() && JMSConfig.getStandbyType() != null) {
					JmsStandbyType standbytype = JMSConfig.getStandbyType();
					config.setAgentType(AvailabilityAgentConfig.Type.STANDBY);
					config.setResponseTimeout(standbytype.getCheckHealthResponseTimeout());
					config.setFailoverCheckCount(standbytype.getFailOverMaxTryCount());

					MDBLazyConnector.setChecker(new MDBLazyConnectChecker());
				} else { // in case that defining active is optional;
					JmsActiveType activetype = JMSConfig.getActiveType();
					config.setAgentType(AvailabilityAgentConfig.Type.ACTIVE);
					if (activetype != null) {
						config.setResponseTimeout(activetype.getCheckHealthResponseTimeout());
					}
				}

				// The agent is set on the entry as both agent and event listener before the entry
				// starts. The resource is built around the entry, and agent.init runs last,
				// receiving this controller.
				AvailabilityAgentExtension agent = (AvailabilityAgentExtension) AvailabilityAgentFactory.instantiateAvailabilityAgent(config);

				entry.setAgent(agent);
				entry.registerAvailabilityEventListener(agent);
				entry.init();
				entry.start();

				this.resource = new JMSResource(serverName, parentName(), entry);

				agent.init(this, ThreadPoolManager.getInternalThreadPool(), config);
			} else {
				this.resource = new JMSResource(serverName, parentName(), null);
				// Without clustering, activation happens here with START_UP and no parameters, so
				// the already-running branch is skipped.
				activate(ActivationReason.START_UP, new HashMap<>());
			}
		} catch (AvailabilityException ae) {
			// Any availability failure tears the engine down and surfaces as a JMSException.
			shutdown();

			throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._1, ae);
		}
	}

	public synchronized void startEngine() throws Exception {
	}

	public void notifyServerShutdown() {
	}

	public void blockNewRequests() {
	}

	/**
	 * A second call returns maxWaitTime unchanged; otherwise it returns the wait time that the
	 * graceful shutdown reports, and any throwable there is ignored.
	 */
	public synchronized long stopEngine(long maxWaitTime) {
		if (!shutdown.compareAndSet(false, true)) {
			return maxWaitTime;
		}

		try {
			maxWaitTime = GracefulnessSupport.shutdownGracefully(this, maxWaitTime);
		} catch (Throwable ignored) {
		}

		return maxWaitTime;
	}

	/**
	 * Unregisters both MBeans, then shuts down the thread pools.
	 */
	public synchronized void destroyEngine() {
		if (resource != null) {
			resource.destroyMBean();
		}
		if (engine != null) {
			engine.destroyMBean();
		}

		ThreadPoolManager.shutdown();
	}

	/**
	 * Stops the engine and, if init supplied a service, reports that it cannot recover.
	 */
	public void reportSevereError(Throwable t) {
		if (LogUtils.isLoggable(logger, JeusMessage_JMS5._6352_LEVEL)) {
			LogUtils.log(logger, JeusMessage_JMS5._6352_LEVEL, JeusMessage_JMS5._6352, t);
		}
		stopEngine(-1);

		if (availabilityAgentService != null) {
			availabilityAgentService.reportError(HealthState.ERROR_CANNOT_RECOVER);
		}
	}

	/**
	 * Destroys the MBeans but not the thread pools, then calls createEngine(null), which keeps the
	 * server name and resets both flags. Failures are only logged.
	 */
	public void restart() {
		if (LogUtils.isLoggable(logger, JeusMessage_JMS5._6354_LEVEL)) {
			LogUtils.log(logger, JeusMessage_JMS5._6354_LEVEL, JeusMessage_JMS5._6354);
		}
		stopEngine(-1);

		resource.destroyMBean();
		if (engine != null) {
			engine.destroyMBean();
		}

		try {
			createEngine(null);
			startEngine();
		} catch (Exception exception) {
			if (LogUtils.isLoggable(logger, JeusMessage_JMS5._6353_LEVEL)) {
				LogUtils.log(logger, JeusMessage_JMS5._6353_LEVEL, JeusMessage_JMS5._6353, exception);
			}
		}
	}

	public boolean isSuspended() {
		return resource.isSuspended();
	}

	/**
	 * suspendEngine is called only when a resource exists and its state is not 1.
	 */
	public synchronized void suspend() throws JMSException {
		SecurityCommonService.loginCodeSubjectWithRuntimeException();

		try {
			if (resource != null && resource.getstate() != 1)
				resource.suspendEngine();
		} finally {
			SecurityCommonService.logoutWithRuntimeException();
		}
	}

	public synchronized void resume() throws JMSException {
		SecurityCommonService.loginCodeSubjectWithRuntimeException();

		try {
			// Same state condition as suspend.
			if (resource != null && resource.getstate() != 1)
				resource.resumeEngine();
		} finally {
			SecurityCommonService.logoutWithRuntimeException();
		}
	}

	@Override
	public String toString() {
		// Null if the first createEngine call received no argument list.
		return serverName;
	}
}
