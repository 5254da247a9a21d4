/*
 * Runs the per-server side of JMS failover between active and standby servers. Servers coordinate
 * through a shared cache named "availability-agent-recovering", which maps each recoverer to a
 * colon-joined list of the servers whose work it holds. When a cluster member fails, reportFailure
 * records RecoveryJob entries in jobs, keyed by recoveree, on any node, but only the master
 * executes them; reportLeaderChange lets a node that later becomes master run whatever is still
 * recorded. Admin messages from other servers drive health replies, error reports, master orders
 * and failover results, and discovery outcomes come back through onDiscoverySuccess and
 * onDiscoveryFailure. At init an active server looks up its recoverer and either activates
 * directly or first removes itself from that recoverer's list and calls it with order 2, while a
 * standby only logs.
 */
package jeus.jms.server.availability.scf;

import static jeus.jms.server.availability.JeusMessage_JMSAvailabilityManagement.*;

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
import jeus.jms.server.availability.message.ReportErrorMessage;
import jeus.jms.server.availability.message.Result;
import jeus.jms.server.availability.message.ResultMessage;
import jeus.jms.server.config.JMSConfig;
import jeus.util.logging.JeusLogger;
import jeus.xml.binding.jeusDD.ClusterType;

public class SCFAvailabilityAgent implements AvailabilityAgentExtension, AvailabilityEntryDiscoveryListener, MasterOrders {
	private final static JeusLogger logger = JeusLogger.getLogger(SCFAvailabilityAgent.class);
	/**
	 * A single ReportErrorMessage instance, reused for every call to sendErrorReport.
	 */
	private final static AdminMessage errorReport = new ReportErrorMessage();
	
	private AvailabilityContainerController container;
	private ExecutorService executor;
	private JMSExternalSCFEntry entry;
	
	/**
	 * Both are read from AvailabilityAgentConfig in init and are passed only to
	 * AvailabilityEntryDiscovery when an order 1 call arrives.
	 */
	private int failoverTryCount;
	private long responseTimeout;
	
	/**
	 * Pending recovery jobs keyed by recoveree name. reportFailure adds them with putIfAbsent, and
	 * a DONE failover result or a completed takeover in onDiscoveryFailure removes them.
	 */
	private ConcurrentHashMap<String, RecoveryJob> jobs = new ConcurrentHashMap<String, RecoveryJob>();
	
	/**
	 * Handed to the container in init as its callback; of its methods, only reportError does
	 * anything.
	 */
	private final class AvailabilityAgentServiceForContainer implements AvailabilityAgentService {
		@Override
		public void reportError(HealthState state) {
			// The master sends no report to itself, and any other node sends the shared error
			// report to the master.
			if (entry.isMaster()) {
				return;
			}
			
			sendErrorReport();
		}

		public void enableHealthchecks() {
		}

		public void disableHealthchecks() {
		}
	}
	
	@Override
	public void init(AvailabilityContainerController controller, ExecutorService executor, 
			Properties configuration) throws AvailabilityException {
		// A null controller skips the callback registration, and the null is still stored as the
		// container.
		if (controller != null) {
			controller.init(new AvailabilityAgentServiceForContainer());
		}
		
		this.container = controller;
		this.executor = executor;
		
		// The cast requires configuration to be an AvailabilityAgentConfig, and any other
		// Properties instance fails with ClassCastException.
		AvailabilityAgentConfig metaInfo = (AvailabilityAgentConfig) configuration;
		this.failoverTryCount = metaInfo.getFailoverCheckCount();
		this.responseTimeout = metaInfo.getResponseTimeout();
		
		if (logger.isLoggable(_1_LEVEL)) {
			logger.log(_1_LEVEL, _1, this);
		}
		
		// Only ACTIVE runs startup logic that can activate the container. STANDBY only logs, and
		// any other type does nothing.
		if (AvailabilityAgentConfig.Type.ACTIVE.equals(metaInfo.getAgentType())) {
			doStartupJobAsActive();
		} else if (AvailabilityAgentConfig.Type.STANDBY.equals(metaInfo.getAgentType())) {
			doStartupJobAsStandby();
		}
	}
	
	public void init(AvailabilityContainerController controller, ExecutorService executor) throws AvailabilityException {
		// Uses a default-constructed AvailabilityAgentConfig, so the agent type, check count and
		// timeout come from its defaults.
		this.init(controller, executor, new AvailabilityAgentConfig());
	}

	public void terminate() throws AvailabilityException {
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
		return this.container;
	}

	@Override
	public void setAvailabilityEntry(AvailabilityEntry entry) {
		this.entry = (JMSExternalSCFEntry)entry;
	}
	
	@Override
	public void reportJoin(String joiner) {}
	
	@Override
	public void reportLeaving(String leavee) {}
	
	@Override
	public void reportFailure(String fellowName) {
		try {
			// If another server already lists the failed fellow among its recoverees, no job is
			// created. A cache lookup failure is only logged, and processing continues as if no
			// recoverer were found.
			String recoverer = getRecoverer(fellowName);
			if (recoverer != null) {
				if (logger.isLoggable(_16_LEVEL)) {
					logger.log(_16_LEVEL, _16, fellowName, recoverer);
				}
				
				return;
			}
		} catch (JMSException e) {
			if (logger.isLoggable(_7_LEVEL_FINE)) {
				logger.log(_7_LEVEL_FINE, _7, fellowName, e);
			} else if (logger.isLoggable(_7_LEVEL)) {
				logger.log(_7_LEVEL, _7, fellowName);
			}
		}
		
		// This time is stored in each job and later used by handleFailoverResult to log the
		// elapsed recovery time.
		long failedTime = System.currentTimeMillis();
		Map<String, RecoveryJob> newJobs = new HashMap<String, RecoveryJob>();
		
		ClusterType scfCluster = JMSConfig.getClusterType(fellowName);
		// A server with no cluster in JMSConfig is ignored.
		if (scfCluster == null) {
			return;
		}

		String clusterName = scfCluster.getName();
		
		Set<String> actives = JMSConfig.getActiveServers(clusterName);
		Set<String> standbys = JMSConfig.getStandbyServers(clusterName);
		
		// A fellow that the entry still lists as available is not treated as failed.
		if (entry.available().contains(fellowName)) {
			if (logger.isLoggable(_22_LEVEL)) {
				logger.log(_22_LEVEL, _22, fellowName);
			}
			
			return;
		}
		
		Set<String> recoveringList = getRecoveringList(fellowName);
		if (!recoveringList.isEmpty() && logger.isLoggable(_10_LEVEL)) {
			logger.log(_10_LEVEL, _10, fellowName, recoveringList);
		}
		
		// Each call rereads and rewrites the failed server's list, dropping one recoveree, so
		// those servers are no longer recorded under the failed server before new jobs are created
		// for them.
		for (String recoveree : recoveringList) {
			try {
				removeRecoveringInfo(fellowName, recoveree);
			} catch (AvailabilityException e) {
				e.printStackTrace();
			}
		}
		
		// A failed standby only hands on the servers it was recovering, while a failed active also
		// gets a job for itself. For example, active s1 holding "s3" yields jobs for s3 and s1. A
		// server in neither set yields no jobs.
		if (standbys.contains(fellowName)) {
			if (!recoveringList.isEmpty()) {
				for (String recoveree : recoveringList) {
					RecoveryJob job = new RecoveryJob(entry, recoveree, failedTime);
					newJobs.put(recoveree, job);
				}
			}
		} else if (actives.contains(fellowName)) {
			if (!recoveringList.isEmpty()) {
				for (String recoveree : recoveringList) {
					RecoveryJob job = new RecoveryJob(entry, recoveree, failedTime);
					newJobs.put(recoveree, job);
				}
			}
			
			RecoveryJob job = new RecoveryJob(entry, fellowName, failedTime);
			newJobs.put(fellowName, job);
		}
		
		if (!newJobs.isEmpty() && logger.isLoggable(_11_LEVEL)) {
			logger.log(_11_LEVEL, _11, newJobs.keySet());
		}
			
		// The loop variable hides the field, so the entry field is reached as this.entry here.
		// putIfAbsent keeps an existing job, along with its failed recoverers, for the same
		// recoveree, and that job is the one run.
		for (Map.Entry<String, RecoveryJob> entry : newJobs.entrySet()) {
			RecoveryJob job = jobs.putIfAbsent(entry.getKey(), entry.getValue());
			// Non-masters only record the job; reportLeaderChange runs the recorded jobs if this
			// node later becomes master.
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
		// Runs every job still recorded whenever this node is master at the time of the change,
		// including jobs recorded while it was not master.
		if (entry.isMaster() && !jobs.isEmpty()) {
			if (logger.isLoggable(_12_LEVEL)) {
				logger.log(_12_LEVEL, _12, jobs.values());
			}
			
			for (RecoveryJob job : jobs.values()) {
				executor.execute(job);
			}
		}
	}
	
	@Override
	public void receiveMessage(String sender, AdminMessage message) {
		// dispatch on the admin message operation id
		switch (message.getOperationID()) {
			case -22:
				handleCheckStatus(sender, (CheckStatusMessage) message);
				break;
				
			case -17:
				handleReportError(sender);
				break;
				
			case -24:
				handleMasterCall(sender, (MasterCallMessage) message);
				break;
				
			case -19:
				handleFailoverResult(sender, (FailoverResultMessage) message);
				break;
		}
	}
	
	private void handleCheckStatus(String sender, CheckStatusMessage message) {
		HealthState health;
		
		try {
			// A failed health check is answered as ERROR_CANNOT_RECOVER instead of propagating the
			// exception.
			health = container.checkHealth();
		} catch (AvailabilityException e) {
			health = HealthState.ERROR_CANNOT_RECOVER;
		}
		
		// The reply reuses the request's meta header, and send failures are ignored.
		ReplyStatusMessage reply = new ReplyStatusMessage(message.getMetaHeader());
		reply.setState(health);
		
		try {
			entry.sendReplyMessage(MessageWrapper.wrapForServer(reply, sender));
		} catch (JMSException e) {}
	}
	
	private void handleMasterCall(String sender, MasterCallMessage message) {
		// Orders other than 1 and 2 get no reply.
		switch (message.getOrder()) {
			case 1:
				// Order 1 starts a discovery of the recoveree on the executor, using
				// failoverTryCount and responseTimeout, and replies DOING at once without waiting.
				// The outcome reaches this agent through onDiscoverySuccess or onDiscoveryFailure.
				executor.execute(new AvailabilityEntryDiscovery(
						entry, this, message.getRecoveree(), new CheckStatusMessage(), failoverTryCount, responseTimeout));
				
				ResultMessage result = new ResultMessage(message.getMetaHeader());
				result.setResult(Result.DOING);
				
				try {
					entry.sendReplyMessage(MessageWrapper.wrapForServer(result, sender));
				} catch (JMSException e) {}
				
				break;
				
			case 2:
				Map<String, String> attributes = new Hashtable<String, String>();
				attributes.put("availability-agent-recoveree", message.getRecoveree());
				
				result = new ResultMessage(message.getMetaHeader());
				
				try {
					// As recoverer, this server first drops the named recoveree from its own list
					// and then activates with SWITCH_OVER naming it. If the removal throws,
					// activation is skipped and the reply is FAILED.
					removeRecoveringInfo(JMSConfig.getServerType().getName(), message.getRecoveree());
					container.activate(ActivationReason.SWITCH_OVER, attributes);
					result.setResult(Result.DONE);
				} catch (AvailabilityException e) {
					if (logger.isLoggable(_13_LEVEL)) {
						logger.log(_13_LEVEL, _13, e);
					}
					result.setResult(Result.FAILED);
				}
				
				try {
					entry.sendReplyMessage(MessageWrapper.wrapForServer(result, sender));
				} catch (JMSException e) {}
				
				break;
		}
	}
	
	private void handleFailoverResult(String sender, FailoverResultMessage message) {
		// Results for a recoveree with no recorded job are ignored, so a second DONE for the same
		// recoveree does nothing.
		RecoveryJob job = jobs.get(message.getRecoveree());
		if (job == null) {
			return;
		}
		
		switch (message.getResult()) {
			case DONE:
				// Every node drops the job, and only the master logs the elapsed time. For
				// example, a failure at 1000 ms and DONE at 4500 ms gives 3500.
				RecoveryJob done = jobs.remove(message.getRecoveree());
				
				if (entry.isMaster()) {
					long elapsed = System.currentTimeMillis() - done.getFailedTime();
					if (logger.isLoggable(_14_LEVEL)) {
						logger.log(_14_LEVEL, _14, elapsed);
					}
				}
				
				if (logger.isLoggable(_17_LEVEL)) {
					logger.log(_17_LEVEL, _17, jobs.values());
				}
				
				break;
				
			case FAILED:
			case RETRY:
				// The master removes the recoveree from the sender's list, marks the sender as a
				// failed recoverer in the job and runs the job again. A removal failure is logged
				// and the rerun still goes ahead, while other nodes leave the job unchanged.
				if (entry.isMaster()) {
					try {
						removeRecoveringInfo(sender, message.getRecoveree());
					} catch (AvailabilityException e) {
						if (logger.isLoggable(_21_LEVEL)) {
							logger.log(_21_LEVEL, _21, sender, e);
						}
					}
					
					job.addFailedRecoverer(sender);
					executor.execute(job);
				}
				
				break;
		}
	}
	
	private void handleReportError(String fellowName) {
		if (logger.isLoggable(_15_LEVEL)) {
			logger.log(_15_LEVEL, _15, fellowName);
		}

		// A server that reports an error is handled exactly like a failed fellow.
		reportFailure(fellowName);
		
		try {
			// The reporter's cache entry is dropped after reportFailure has read its recoverees.
			entry.removeFromCache("availability-agent-recovering", fellowName);
		} catch (JMSException e) {}
	}
	
	@Override
	public void onDiscoverySuccess(String recoveree) throws AvailabilityException {
		if (logger.isLoggable(_18_LEVEL)) {
			logger.log(_18_LEVEL, _18, recoveree);
		}
	}
	
	@Override
	public void onDiscoveryFailure(String recoveree) throws AvailabilityException {
		if (logger.isLoggable(_19_LEVEL)) {
			logger.log(_19_LEVEL, _19, recoveree);
		}
		
		Map<String, String> attributes = new Hashtable<String, String>();
		attributes.put("availability-agent-recoveree", recoveree);
		
		// This server takes over: it activates with FAIL_OVER naming the recoveree, broadcasts
		// DONE so other nodes drop the job, then drops its own copy. If activate throws, neither
		// the broadcast nor the removal happens.
		container.activate(ActivationReason.FAIL_OVER, attributes);
		entry.broadcastAllWithoutException(new FailoverResultMessage(recoveree, Result.DONE));
		
		jobs.remove(recoveree);
		
		if (logger.isLoggable(_17_LEVEL)) {
			logger.log(_17_LEVEL, _17, jobs.values());
		}
	}
	
	private void doStartupJobAsActive() throws AvailabilityException {
		if (logger.isLoggable(_3_LEVEL)) {
			logger.log(_3_LEVEL, _3);
		}
		
		final String serverName = JMSConfig.getServerName();
		String recoverer;
		
		try {
			// If the cache cannot be read, the lookup is retried on the executor every 10 s, so
			// init returns before the container is activated.
			recoverer = getRecoverer(serverName);
		} catch (JMSException e) {
			if (logger.isLoggable(_7_LEVEL)) {
				logger.log(_7_LEVEL, _7, serverName);
			}
			
			if (logger.isLoggable(_8_LEVEL)) {
				logger.log(_8_LEVEL, _8, serverName);
			}
			
			executor.execute(new Runnable() {
				public void run() {
					String recoverer = getRecovererWithDelay(serverName);
					
					try {
						startup(recoverer);
					} catch (AvailabilityException e) {
						if (logger.isLoggable(_99_LEVEL)) {
							logger.log(_99_LEVEL, _99, e);
						}
					}
				}
			});
			
			return;
		}
		
		startup(recoverer);
	}
	
	/**
	 * Blocks until the cache can be read, retrying every 10 s and swallowing interrupts. It may
	 * return null when no recoverer lists the server.
	 */
	public String getRecovererWithDelay(String recoveree) {
		String recoverer = null;
		
		while (true) {
			try {
				recoverer = getRecoverer(recoveree);
				break;
			} catch (JMSException e1) {
				try {
					Thread.sleep(10000);
				} catch (InterruptedException e2) {}
				
				if (logger.isLoggable(_7_LEVEL_FINE)) {
					logger.log(_7_LEVEL_FINE, _7, recoveree, e1);
				} else if (logger.isLoggable(_7_LEVEL)) {
					logger.log(_7_LEVEL, _7, recoveree);
				}
			}
		}
		
		return recoverer;
	}
	
	/**
	 * A null recoverer means nobody holds this server's work, so it starts normally. Otherwise it
	 * first removes itself from the recoverer's list, retrying every 10 s. Then it asks the
	 * recoverer to release it with order 2, waiting up to 10000 ms, and only then activates. If
	 * that request fails, the server sends an error report to the master.
	 */
	private void startup(String recoverer) throws AvailabilityException {
		if (recoverer == null) {
			if (logger.isLoggable(_5_LEVEL)) {
				logger.log(_5_LEVEL, _5);
			}
			
			// With no recoverer, the container activates on the calling thread with START_UP and
			// empty attributes.
			container.activate(ActivationReason.START_UP, new Hashtable<String, String>());
		} else {
			if (logger.isLoggable(_6_LEVEL)) {
				logger.log(_6_LEVEL, _6, recoverer);
			}
			
			executor.execute(new Runnable() {
				@Override
				public void run() {
					// Retries every 10 s until this server is off the recoverer's list, and the
					// master call below is not sent until that succeeds.
					while (true) {
						try {
							removeRecoveringInfo(recoverer, JMSConfig.getServerType().getName());
						} catch (AvailabilityException e) {
							if (logger.isLoggable(_20_LEVEL_FINE)) {
								logger.log(_20_LEVEL_FINE, _20, recoverer, e);
							} else if (logger.isLoggable(_20_LEVEL)) {
								logger.log(_20_LEVEL, _20, recoverer);
							}
						
							try {
								Thread.sleep(10000);
							} catch (InterruptedException ie) {}
							continue;
						}
						
						break;
					}
						
					MasterCallMessage call = new MasterCallMessage((byte) 2, JMSConfig.getServerType().getName());
					
					try {
						// A JMSException from this call, or a failure of the activation that
						// follows it, ends in an error report to the master.
						entry.sendAndWaitSyncRequest(MessageWrapper.wrapForServer(call, recoverer), 10000, false);
						
						try {
							container.activate(ActivationReason.SWITCH_OVER, new Hashtable<String, String>());
						} catch (AvailabilityException e1) {
							sendErrorReport();
						}
					} catch (JMSException e) {
						sendErrorReport();
					}
				}
			});
		}
	}
	
	private void doStartupJobAsStandby() {
		if (logger.isLoggable(_4_LEVEL)) {
			logger.log(_4_LEVEL, _4);
		}
	}
	
	private String getRecoverer(String recoveree) throws JMSException {
		// Inside the loop, entry is the map entry rather than the field. The method returns the
		// key whose colon-separated value includes the recoveree, e.g. {s1="s2:s3"} gives s1 for
		// s3, and returns null when nothing matches. Cache read failures go to the caller.
		Map<Serializable, Serializable> cache = entry.getAllFromCache("availability-agent-recovering");
		
		for (Map.Entry<Serializable, Serializable> entry : cache.entrySet()) {
			StringTokenizer tokenizer = new StringTokenizer((String) entry.getValue(), ":");
			while (tokenizer.hasMoreTokens()) {
				if (recoveree.equals(tokenizer.nextToken())) {
					return (String) entry.getKey();
				}
			}
		}
		
		return null;
	}
	
	@Override
	public Set<String> getRecoveringList(String recoverer) {
		// Retries every 10 s, without limit, until the cache is readable. The LinkedHashSet keeps
		// the stored order and drops duplicate names, e.g. "s2:s3:s2" gives [s2, s3], and a
		// missing value gives an empty set.
		while (true) {
			try {
				String recovering;
				recovering = (String) entry.getFromCache("availability-agent-recovering", recoverer);
		
				Set<String> recoveringList = new LinkedHashSet<String>();
				if (recovering != null) {
					StringTokenizer tokenizer = new StringTokenizer(recovering, ":");
					while (tokenizer.hasMoreTokens()) {
						recoveringList.add(tokenizer.nextToken());
					}
				}
				
				return recoveringList;
			} catch (JMSException e) {
				try {
					Thread.sleep(10000);
				} catch (InterruptedException ie) {}
			}
		}
	}
	
	@Override
	public void addRecoveringInfo(String recoverer, String recoveree) throws AvailabilityException {
		JMSException ex = null;
		
		// Makes up to five attempts, each reading the current value and appending the recoveree,
		// e.g. "s2" plus s3 stores "s2:s3". A name already present is appended again and collapses
		// when read through getRecoveringList, and after five failures the last exception is
		// wrapped.
		for (int i=0;i<5;i++) {
			try {
			    String element = (String) entry.getFromCache("availability-agent-recovering", recoverer);
			    if (element == null) {
			    	entry.addToCache("availability-agent-recovering", recoverer, recoveree);
			    } else {
			    	entry.addToCache("availability-agent-recovering", recoverer, element + ":" + recoveree);
			    }
			    
			    return;
			} catch (JMSException e) {
				ex = e;
			}
		}
		
		if (ex != null) {
			throw new AvailabilityException(ex);
		}
	}
	
	@Override
	public void removeRecoveringInfo(String recoverer, String recoveree) throws AvailabilityException {
		// Reads the list, blocking until it is readable, drops the recoveree and rejoins the rest
		// with colons, e.g. "s2:s3:s4" minus s3 stores "s2:s4". Removing the last name stores null
		// instead of an empty string, and removing an absent name rewrites the same list.
		Set<String> list = getRecoveringList(recoverer);
		list.remove(recoveree);
		
		StringBuilder result = new StringBuilder();
		Iterator<String> iterator = list.iterator();
		while(iterator.hasNext()) {
		    result.append(iterator.next());
		    if( iterator.hasNext()) {
		        result.append(":");
		    }
		}
		
		try {
			entry.addToCache("availability-agent-recovering", recoverer, result.toString().isEmpty() ? null : result.toString());
		} catch (JMSException e) {
			throw new AvailabilityException(e);
		}
	}
	
	/**
	 * Sent as a notify message to whichever server the entry reports as master, and send failures
	 * are dropped.
	 */
	public void sendErrorReport() {
		try {
			entry.sendNotifyMessage(MessageWrapper.wrapForServer(errorReport, entry.getMaster()));
		} catch (JMSException e) {}
	}
}
