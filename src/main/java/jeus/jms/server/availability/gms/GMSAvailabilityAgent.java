/*
 * Coordinates JMS server failover across a cluster by turning failure reports into recovery jobs,
 * answering admin messages between servers, and activating the local container when it must take
 * over or resume work. A shared cache map named "availability-agent-recovering" holds, per
 * recoverer server, a colon-separated list of the servers it is recovering; getRecoverer,
 * getRecoveringList, addRecoveringInfo and removeRecoveringInfo read and rewrite it. reportFailure
 * adds RecoveryJobs to the jobs map, and only the master runs them on the executor; failover
 * results arriving as messages either drop a job or rerun it. At init an active agent looks itself
 * up in that cache, so setAvailabilityEntry must be called first.
 */
package jeus.jms.server.availability.gms;

import static jeus.jms.server.availability.JeusMessage_AvailabilityManagement.*;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

import javax.availability.management.ActivationReason;
import javax.availability.management.AvailabilityAgentService;
import javax.availability.management.AvailabilityContainerController;
import javax.availability.management.AvailabilityException;
import javax.availability.management.HealthState;
import javax.jms.JMSException;

import jeus.jms.common.message.admin.AdminMessage;
import jeus.jms.common.message.admin.ReportErrorMessage;
import jeus.jms.common.util.log.LogUtils;
import jeus.jms.server.availability.AvailabilityAgentConfig;
import jeus.jms.server.availability.AvailabilityAgentExtension;
import jeus.jms.server.availability.AvailabilityEntry;
import jeus.jms.server.availability.AvailabilityEntryDiscovery;
import jeus.jms.server.availability.AvailabilityEntryDiscoveryListener;
import jeus.jms.server.availability.RecoveryJob;
import jeus.jms.server.availability.message.CheckStatusMessage;
import jeus.jms.server.availability.message.FailoverResultMessage;
import jeus.jms.server.availability.message.MasterCallMessage;
import jeus.jms.server.availability.message.MasterOrders;
import jeus.jms.server.availability.message.MessageWrapper;
import jeus.jms.server.availability.message.ReplyStatusMessage;
import jeus.jms.server.availability.message.Result;
import jeus.jms.server.availability.message.ResultMessage;
import jeus.jms.server.comm.JMSBroker;
import jeus.jms.server.config.JMSConfig;
import jeus.server.Server;
import jeus.util.logging.JeusLogger;
import jeus.xml.binding.jeusDD.ClusterType;

public class GMSAvailabilityAgent implements AvailabilityAgentExtension, AvailabilityEntryDiscoveryListener, MasterOrders {

	private static final JeusLogger logger = LogUtils.getLogger(GMSAvailabilityAgent.class);

	/**
	 *  AdminMessage to notify a failure to Master Instance
	 */
	private static final AdminMessage errorReport = new ReportErrorMessage();
	
	/**
	 * Set by init and may be null if init got no controller; health checks and every activate call
	 * go through it.
	 */
	private AvailabilityContainerController container;
	
	private ExecutorService executor;
	
	private JMSExternalGMSEntry entry;
	
	/**
	 * Read from the config in init and handed to each AvailabilityEntryDiscovery started by a
	 * master call.
	 */
	private int failoverTryCount;
	
	private long responseTimeout;
	
	/**
	 * List of Active Instance -> RecoveryJob
	 */
	private ConcurrentHashMap<String, RecoveryJob> jobs = new ConcurrentHashMap<String, RecoveryJob>();
	
	/**
	 * Callback the container uses to report its own health; only a non-master forwards the error,
	 * and the health-check toggles do nothing.
	 */
	private final class AvailabilityAgentServiceForContainer implements AvailabilityAgentService {
		@Override
		public void reportError(HealthState state) {
			// A master has no other server to notify, so its own errors are not reported.
			if (entry.isMaster()) return;
			
			/** Notify the cluster master that this local JMS server has a failure. */
			sendErrorReport();
		}

		public void enableHealthchecks() {
			
		}

		public void disableHealthchecks() {
			
		}
	}
	
	@Override
	public void init(AvailabilityContainerController controller, ExecutorService executor, Properties config) throws AvailabilityException {
		if (controller != null) {
			// The container is initialised with the callback before the controller is stored, so
			// container errors route back into this agent.
			controller.init(new AvailabilityAgentServiceForContainer());
		}
		this.container = controller;
		this.executor = executor;
		
		// The Properties must really be an AvailabilityAgentConfig, or this cast throws
		// ClassCastException.
		AvailabilityAgentConfig availabilityConfig = (AvailabilityAgentConfig) config;
		this.failoverTryCount = availabilityConfig.getFailoverCheckCount();
		this.responseTimeout = availabilityConfig.getResponseTimeout();
		
		/** log starting of availability agent */
		if (logger.isLoggable(_1_LEVEL)) {
			logger.log(_1_LEVEL, _1, this);
		}
		
		/** do startup job according to JMS server type */
		if (AvailabilityAgentConfig.Type.ACTIVE.equals(availabilityConfig.getAgentType())) {
			// An agent type other than ACTIVE or STANDBY takes neither branch and runs no startup
			// job.
			doStartupJobAsActive();
		} else if (AvailabilityAgentConfig.Type.STANDBY.equals(availabilityConfig.getAgentType())) {
			doStartupJobAsStandby();
		}
	}
	
	public void init(AvailabilityContainerController controller, ExecutorService executor) throws AvailabilityException {
		// Falls back to a default AvailabilityAgentConfig, so the failover count, timeout and
		// agent type come from its defaults.
		init(controller, executor, new AvailabilityAgentConfig());
	}

	public void terminate() throws AvailabilityException {
		/** log ending of this availability agent */
		if (logger.isLoggable(_2_LEVEL)) {
			logger.log(_2_LEVEL, _2, this);
		}
	}
	
	@Override
	public String toString() {
		return this.getClass().getSimpleName();
	}

	@Override
	public AvailabilityContainerController getContainerController() {
		return container;
	}

	@Override
	public void setAvailabilityEntry(AvailabilityEntry entry) {
		this.entry = (JMSExternalGMSEntry) entry;
	}
	
	@Override
	public void reportJoin(String serverName) {
	}

	@Override
	public void reportLeaving(String serverName) {
	}
	
	@Override
	public void reportFailure(String serverName) {
		/* Some Server are failed */
		try {
			// A non-null result means another server already lists the failed server as one it
			// recovers, so no new job is made.
			String recoverer = getRecoverer(serverName);
			if (recoverer != null) {
				if (logger.isLoggable(_16_LEVEL)) {
					logger.log(_16_LEVEL, _16, serverName, recoverer);
				}
				return;
			}
		} catch (JMSException e) {
			if (LogUtils.isLoggable(logger, _7_LEVEL)) {
				if (LogUtils.isLoggableFine(logger)) {
					LogUtils.log(logger, _7_LEVEL, _7, serverName, e);
				} else {
					LogUtils.log(logger, _7_LEVEL, _7, serverName);
				}
			}
		}
		
		// Taken once so every job built for this failure shares one start time, which the DONE
		// branch of receiveMessage uses to log elapsed failover time.
		long failedTime = System.currentTimeMillis();
		
		Map<String, RecoveryJob> newJobs = new HashMap<String, RecoveryJob>();
		
		/**
		 * recover failure of 
		 * 
		 * 1. an Standby Instance
		 * 2. an Active Instance failed when Standby Instance was recovering
		 * 3. an Active Instance
		 */

		ClusterType cluster = JMSConfig.getClusterType(serverName);
		// no cluster configured for the failed server
		if(cluster == null) {
			// A server with no configured cluster produces no jobs at all.
			return;
		}
		String clusterName = cluster.getName();
		Set<String> actives = JMSConfig.getActiveServers(clusterName);
		Set<String> standbys = JMSConfig.getStandbyServers(clusterName);
		// Servers the failed server was itself recovering; they lose their recoverer and need new
		// jobs. For example, if failed active A held "B:C", jobs are built for B, C and A, all
		// with the same failed time.
		Set<String> recoveringList = getRecoveringList(serverName);

		if (!recoveringList.isEmpty()) {
			if (logger.isLoggable(_10_LEVEL)) {
				logger.log(_10_LEVEL, _10, serverName, recoveringList);
			}
		}
		
		/** case 1 */
		if (standbys.contains(serverName)) {
			// A failed standby gets no job for itself, only for what it was recovering; a server
			// in neither set gets no jobs.
			if (!recoveringList.isEmpty()) {
				/** case 2 */
				for (String itemName : recoveringList) {
					RecoveryJob job = new RecoveryJob(this.entry, itemName, failedTime);
					newJobs.put(itemName, job);
				}
			}
		} 
		
		/** case 3 */
		else if (actives.contains(serverName)) {
			if (!recoveringList.isEmpty()) {
				/** case 2 */
				for (String itemName : recoveringList) {
					RecoveryJob job = new RecoveryJob(this.entry, itemName, failedTime);
					newJobs.put(itemName, job);
				}
			}
			RecoveryJob job = new RecoveryJob(this.entry, serverName, failedTime);
			newJobs.put(serverName, job);
		}

		if (!newJobs.isEmpty()) {
			if (logger.isLoggable(_11_LEVEL)) {
				logger.log(_11_LEVEL, _11, newJobs.keySet());
			}
		}
		
		for (Map.Entry<String, RecoveryJob> entry : newJobs.entrySet()) {
			// putIfAbsent keeps an existing job for the same server and its failed time, and that
			// job is the one run.
			RecoveryJob job = jobs.putIfAbsent(entry.getKey(), entry.getValue());
			// Every server records the job, but only the master executes it; other servers keep
			// theirs so reportLeaderChange can run them after a leader change.
			if (this.entry.isMaster()) {
				executor.execute(job != null ? job : entry.getValue());
			}
		}
		if (logger.isLoggable(_17_LEVEL)) {
			logger.log(_17_LEVEL, _17, jobs.values());
		}
	}
	
	@Override
	public void reportLeaderChange(String newMaster) {
		// Mastership is read from the entry rather than from newMaster, so only the server now
		// holding the master role reruns every pending job.
		if (entry.isMaster()) {
			if (jobs.isEmpty() == false) {
				if (logger.isLoggable(_12_LEVEL)) {
					logger.log(_12_LEVEL, _12, jobs.values());
				}
				
				for (RecoveryJob life : jobs.values()) {
					executor.execute(life);
				}
			}
		}
	}
	
	@Override
	public void receiveMessage(String sender, AdminMessage message) {
		// Dispatch on the operation id; each case casts to the message type it expects, and
		// unknown ids are dropped silently.
		switch (message.getOperationID()) {
			case -22: {
				CheckStatusMessage req = ((CheckStatusMessage)message);
				
				HealthState replyState;
				
				/* This JMS server checks the state of Container and enumerates it. */
				try {
					// A failing health check still gets a reply, reporting ERROR_CANNOT_RECOVER
					// instead of leaving the requester waiting.
					replyState = container.checkHealth();
				} catch (AvailabilityException e) {
					replyState = HealthState.ERROR_CANNOT_RECOVER;
				}
				
				// Reusing the request's meta header lets the reply be matched to the request.
				ReplyStatusMessage reply = new ReplyStatusMessage(req.getMetaHeader());
				reply.setState(replyState);
				
				try {
					entry.sendReplyMessage(MessageWrapper.wrapForServer(reply, sender));
				} catch (JMSException ignore) {
				
				}
				return;
			}
			case -17: {
				if (logger.isLoggable(_15_LEVEL)) {
					logger.log(_15_LEVEL, _15, sender);
				}
				
				// The sender itself is treated as the failed server, so its recovering list is
				// read by reportFailure before the line below clears it.
				reportFailure(sender);
				
				// The sender's entry is cleared after reportFailure has read its recovering list.
				try {
					entry.removeFromCache("availability-agent-recovering", sender);
				} catch (JMSException ignore) {
				
				}
				return;
			}
			case -19: {
				final FailoverResultMessage reply = (FailoverResultMessage)message;
				RecoveryJob job = jobs.get(reply.getRecoveree());
				
				// Results for a recoveree with no pending job, such as a repeat after DONE, are
				// ignored.
				if (job == null) {
					return;
				}
				
				switch (reply.getResult()) {
					case DONE:
						RecoveryJob doneJob = jobs.remove(reply.getRecoveree());
						if (entry.isMaster()) {
							long elapsed = System.currentTimeMillis() - doneJob.getFailedTime();
							if (logger.isLoggable(_14_LEVEL)) {
								logger.log(_14_LEVEL, _14, elapsed);
							}
						}
						if (logger.isLoggable(_17_LEVEL)) {
							logger.log(_17_LEVEL, _17, jobs.values());
						}
						break;
					case FAILED:
						/* no break */
					case RETRY:
						/* Try fail-over to other server, if this JMS server is a master. */
						if (entry.isMaster()) {
							// The master first drops the recoveree from the sender's recovering
							// list, then marks the sender as a failed recoverer so the rerun job
							// can try another server.
							try {
								removeRecoveringInfo(sender, reply.getRecoveree());
							} catch (AvailabilityException e) {
								e.printStackTrace();
							}
							job.addFailedRecoverer(sender);
							executor.execute(job);
						}
						break;
				}
				return;
			}
			case -24: {
				MasterCallMessage call = ((MasterCallMessage)message);
				
				switch (call.getOrder()) {
					case 1: {
						/* 1. Master find out the availability of Failed Server to check whether the Failed Server is recovered or not.*/
						executor.execute(new AvailabilityEntryDiscovery(this.entry, this, call.getRecoveree(), new CheckStatusMessage(), failoverTryCount, responseTimeout));
						
						// DOING is sent right away, before discovery finishes.
						final ResultMessage reply = new ResultMessage(call.getMetaHeader());
						reply.setResult(Result.DOING);
						
						try {
							entry.sendReplyMessage(MessageWrapper.wrapForServer(reply, sender));
						} catch (JMSException e) {
							e.printStackTrace();
						}
						return;
					}
					case 2: {
						/* 2. This JMS Server receive fail-over attribute to adapt this server. 
						 * It activate the container using this attributes, and then container 
						 * knows the recoveree. */
						final Map<String, String> attr = new Hashtable<String, String>();
						// The recoveree attribute passes the requested server name to the
						// container during switch-over.
						attr.put("availability-agent-recoveree", call.getRecoveree());
						
						ResultMessage reply = new ResultMessage(call.getMetaHeader());
						try {
							// The reply reports DONE only if activation returns normally; an
							// AvailabilityException is logged and answered with FAILED.
							container.activate(ActivationReason.SWITCH_OVER, attr);
							reply.setResult(Result.DONE);
						} catch (AvailabilityException e) {
							if (logger.isLoggable(_13_LEVEL)) {
								logger.log(_13_LEVEL, _13, e);
							}							
							reply.setResult(Result.FAILED);
						}
						
						try {
							entry.sendReplyMessage(MessageWrapper.wrapForServer(reply, sender));
						} catch (JMSException ignore) {
						
						}
						return;
					}
					default: {
						/* invalid operation */
						return;
					}
				}
			}
			default: {
				/* invalid operation */
				return;
			}
		}
	}

	/**
	 * Only logs; the job for this recoveree stays in the jobs map.
	 */
	@Override
	public void onDiscoverySuccess(String recoveree) throws AvailabilityException {
		/* This job means that the Recoveree is recovered by the JMS Server itself. */
		if (logger.isLoggable(_18_LEVEL)) {
			logger.log(_18_LEVEL, _18, recoveree);
		}
	}
	
	@Override
	public void onDiscoveryFailure(String serverName) throws AvailabilityException {
		/* 
		 * discovery failure means that the Failed Server will not be recovered by itself soon. We need to load the service that
		 * the Failed Server provides to this alive JMS Server.
		 */
		if (logger.isLoggable(_19_LEVEL)) {
			logger.log(_19_LEVEL, _19, serverName);
		}
		
		final Map<String, String> attr = new Hashtable<String, String>();
		// A healthy container takes the failed server's work through the recoveree attribute;
		// otherwise the local broker is renamed to the failed server and activation gets empty
		// attributes.
		if (container.checkHealth().equals(HealthState.HEALTHY)) {
			attr.put("availability-agent-recoveree", serverName);
		} else {
			final JMSBroker localBroker = JMSBroker.getLocalBroker();
			localBroker.setBrokerName(serverName);
		}

		/* container.activate() makes container adapt as a failed server. */
		container.activate(ActivationReason.FAIL_OVER, attr);
		// The DONE broadcast lets every server drop its copy of the job through receiveMessage.
		entry.broadcastAllWithoutException(new FailoverResultMessage(serverName, Result.DONE));
		jobs.remove(serverName);
		
		if (logger.isLoggable(_17_LEVEL)) {
			logger.log(_17_LEVEL, _17, jobs.values());
		}
	}
		
	/**
	 * Decides whether this active server starts fresh or must first reclaim its work from a server
	 * that recovered it.
	 */
	private void doStartupJobAsActive() throws AvailabilityException {
		/** record log for start up */
		if (LogUtils.isLoggable(logger, _3_LEVEL)) {
			LogUtils.log(logger, _3_LEVEL, _3);
		}
		
		final String serverName = Server.getInstance().getServerName();

		String temp = null;
		try {
			temp = getRecoverer(serverName);
		} catch (JMSException e) {
			if (LogUtils.isLoggable(logger, _7_LEVEL)) {
				LogUtils.log(logger, _7_LEVEL, _7, serverName);
			}
			if (LogUtils.isLoggable(logger, _8_LEVEL)) {
				LogUtils.log(logger, _8_LEVEL, _8, serverName);
			}
			// When the cache cannot be read, the lookup is retried on the executor, so init
			// returns before the container is activated.
			executor.execute(new Runnable() {
				@Override
				public void run() {
					String recoverer = getRecovererWithDelay(serverName);
					
					try {
						startup(recoverer);
					} catch (AvailabilityException e) {
						if (LogUtils.isLoggable(logger, _99_LEVEL)) {
							LogUtils.log(logger, _99_LEVEL, _99, e);
						}
					}
				}
			});
			return;
		}
		
		final String recoverer = temp;
		startup(recoverer);
	}
	
	/**
	 * Loops until the cache read succeeds, sleeping 10 s between tries, and returns null when no
	 * server is recovering serverName; an interrupt is swallowed and the loop continues.
	 */
	public String getRecovererWithDelay(String serverName) {
		String recoverer;
		for (;;) {
			try {
				recoverer = getRecoverer(serverName);
				return recoverer;
			} catch (JMSException e) {
				/** sleep 10000ms(10sec). */
				try {
					Thread.sleep(10000);
				} catch (InterruptedException ignore) {
				
				}
				if (LogUtils.isLoggable(logger, _7_LEVEL)) {
					if (LogUtils.isLoggableFine(logger)) {
						LogUtils.log(logger, _7_LEVEL, _7, serverName, e);
					} else {
						LogUtils.log(logger, _7_LEVEL, _7, serverName);
					}
				}
			}
			continue;
		}
	}

	private void startup(final String recoverer) throws AvailabilityException {
		// No recoverer means nobody took over this server, so the container starts up directly and
		// synchronously.
		if (recoverer == null) {
			if (LogUtils.isLoggable(logger, _5_LEVEL)) {
				LogUtils.log(logger, _5_LEVEL, _5);
			}
			container.activate(ActivationReason.START_UP, new Hashtable<String, String>());
		} else {
			if (LogUtils.isLoggable(logger, _6_LEVEL)) {
				LogUtils.log(logger, _6_LEVEL, _6, recoverer);
			}
			executor.execute(new Runnable() {
				@Override
				public void run() {
					// Keeps retrying every 10 s until this server's name is removed from the
					// recoverer's list.
					for (;;) {
						try {
							removeRecoveringInfo(recoverer, JMSConfig.getServerType().getName());
						} catch (AvailabilityException e) {
							if (LogUtils.isLoggable(logger, _20_LEVEL)) {
								if (LogUtils.isLoggableFine(logger)) {
									LogUtils.log(logger, _20_LEVEL, _20, recoverer, e);
								} else {
									LogUtils.log(logger, _20_LEVEL, _20, recoverer);
								}
							}
							try {
								Thread.sleep(10000);
							} catch (InterruptedException ignore) {
							}
							continue;
						}
						break;
					}
					// Order 2 asks the recoverer to switch over; the call waits up to 10000 for
					// the reply before this server activates.
					final MasterCallMessage call = new MasterCallMessage((byte) 2, JMSConfig.getServerType().getName());
					try {
						entry.sendAndWaitSyncRequest(MessageWrapper.wrapForServer(call, recoverer), 10000, false);
						
						final Map<String, String> attr = new Hashtable<String, String>();
						try {
							container.activate(ActivationReason.SWITCH_OVER, attr);
						} catch (AvailabilityException e) {
							// Either a failed request or a failed local activation is reported to
							// the master rather than thrown.
							sendErrorReport();
						}
					} catch (JMSException e) {
						sendErrorReport();
					}
					return;
				}
			});
		}
	}
	
	private void doStartupJobAsStandby() throws AvailabilityException {
		if (LogUtils.isLoggable(logger, _4_LEVEL)) {
			LogUtils.log(logger, _4_LEVEL, _4);
		}
	}
	
	/**
	 * Scans every cache entry and returns the key of the first whose colon-separated list contains
	 * serverName. For example, key "X" with value "B:C" gives "X" for "C"; null when no list has
	 * the name.
	 */
	private String getRecoverer(String serverName) throws JMSException {
		Map<Serializable, Serializable> map = entry.getAllFromCache("availability-agent-recovering");
		
		for (Map.Entry<Serializable, Serializable> m : map.entrySet()) {
			StringTokenizer tokenizer = new StringTokenizer((String)m.getValue(), ":");
			while (tokenizer.hasMoreTokens()) {
				if (serverName.equals(tokenizer.nextToken())) {
					return (String)m.getKey();
				}
			}
		}
		return null;
	}

	@Override
	public Set<String> getRecoveringList(String serverName) {
		// Retries the cache read every 10 s until it succeeds. Never returns null. A missing entry
		// gives an empty set, and insertion order is kept.
		for (;;) {
			String entryList;
			try {
				// Any JMSException makes this retry after 10 s, so the call can block
				// indefinitely.
				entryList = (String)entry.getFromCache("availability-agent-recovering", serverName);
			} catch (JMSException ignore) {
				try {
					Thread.sleep(10000);
				} catch (InterruptedException ie) {
				}
				continue;
			}
			
			Set<String> serverList = new LinkedHashSet<String>();
			
			if (entryList != null) {
				StringTokenizer tokenizer = new StringTokenizer(entryList, ":");
				while (tokenizer.hasMoreTokens()) {
					serverList.add(tokenizer.nextToken());
				}
			}
			return serverList;
		}
	}
	
	/**
	 * Appends failedName to serverName's list with a colon, trying up to five times. For example,
	 * existing "B" plus "C" becomes "B:C"; duplicates are appended as given.
	 */
	@Override
	public void addRecoveringInfo(String serverName, String failedName) throws AvailabilityException {
		Exception ex = null;
		for (int i = 0; i < 5; i++) {
			try {
				String element = (String) entry.getFromCache("availability-agent-recovering", serverName);
				if (element == null) {
					entry.addToCache("availability-agent-recovering", serverName, failedName);
				} else {
					entry.addToCache("availability-agent-recovering", serverName, element + ":" + failedName);
				}
				return;
			} catch (JMSException e) {
				ex = e;
			}
		}
		if (ex != null) {
			// After five failed attempts, the last JMSException is wrapped and thrown.
			throw new AvailabilityException(ex);
		}
	}

	@Override
	public void removeRecoveringInfo(String serverName, String failedName) throws AvailabilityException {
		// The list is a set, so any duplicates in the stored string collapse when it is written
		// back.
		Set<String> list = getRecoveringList(serverName);
		list.remove(failedName);
		
		StringBuilder sb = new StringBuilder();
		Iterator<String> iter = list.iterator();
		while (iter.hasNext()) {
			sb.append(iter.next());
			if (iter.hasNext()) {
				sb.append(":");
			}
		}

		try {
			// Removing the last name writes null, so "B:C" minus "B" stores "C", and then minus
			// "C" stores null; the list is rewritten even when failedName was absent.
			entry.addToCache("availability-agent-recovering", serverName, sb.toString().isEmpty() ? null : sb.toString());
		} catch (JMSException e) {
			throw new AvailabilityException(e);
		}
	}

	/**
	 * Sends the shared error report to the current master; a send failure is ignored.
	 */
	public void sendErrorReport() {
		try {
			entry.sendNotifyMessage(MessageWrapper.wrapForServer(errorReport, entry.getMaster()));
		} catch (JMSException ignore) {
		}
	}
}
