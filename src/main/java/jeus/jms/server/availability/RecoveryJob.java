package jeus.jms.server.availability;

import static jeus.jms.server.availability.JeusMessage_JMSAvailabilityManagement.*;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.TreeSet;

import javax.availability.management.AvailabilityException;
import javax.jms.JMSException;

import jeus.jms.common.message.MessageContainer;
import jeus.jms.server.availability.message.MasterCallMessage;
import jeus.jms.server.availability.message.MessageWrapper;
import jeus.jms.server.availability.message.Result;
import jeus.jms.server.availability.message.ResultMessage;
import jeus.jms.server.cluster.JMSClusterProperties;
import jeus.jms.server.config.JMSConfig;
import jeus.util.logging.JeusLogger;
import jeus.xml.binding.jeusDD.ClusterType;

/**
 * Run by the master to hand a failed server to a recoverer. A living standby server of the same
 * cluster is preferred to a living active one, and servers that already failed this job are
 * skipped. The choice is recorded in the cache before the recoverer is called with order 1; a
 * refused call withdraws it and the next candidate is tried.
 */
public class RecoveryJob implements Runnable {
	private static final JeusLogger logger = JeusLogger.getLogger(RecoveryJob.class);

	private final AvailabilityEntry entry;
	private final String recoveree;
	private final long failedTime;
	private final Set<String> failedRecoverers = new LinkedHashSet<String>();

	public RecoveryJob(AvailabilityEntry entry, String recoveree, long failedTime) {
		this.entry = entry;
		this.recoveree = recoveree;
		this.failedTime = failedTime;
	}

	public long getFailedTime() {
		return failedTime;
	}

	public void addFailedRecoverer(String recoverer) {
		synchronized (failedRecoverers) {
			failedRecoverers.add(recoverer);
		}
	}

	@Override
	public void run() {
		ClusterType cluster = JMSConfig.getClusterType(recoveree);
		if (cluster == null) {
			return;
		}

		while (entry.isMaster()) {
			Set<String> living = entry.available();
			Set<String> unavailable;
			synchronized (failedRecoverers) {
				unavailable = new LinkedHashSet<String>(failedRecoverers);
			}
			Set<String> actives = candidates(JMSConfig.getActiveServers(cluster.getName()), living, unavailable);
			Set<String> standbys = candidates(JMSConfig.getStandbyServers(cluster.getName()), living, unavailable);

			if (logger.isLoggable(_300_LEVEL)) {
				logger.log(_300_LEVEL, _300, recoveree, living, unavailable, actives, standbys);
			}

			String recoverer = !standbys.isEmpty() ? standbys.iterator().next()
					: (!actives.isEmpty() ? actives.iterator().next() : null);
			if (recoverer == null) {
				return;
			}

			try {
				entry.getAgent().addRecoveringInfo(recoverer, recoveree);
			} catch (AvailabilityException e) {
				if (logger.isLoggable(_302_LEVEL)) {
					logger.log(_302_LEVEL, _302, recoveree, recoverer, e);
				}
				addFailedRecoverer(recoverer);
				continue;
			}

			if (logger.isLoggable(_301_LEVEL)) {
				logger.log(_301_LEVEL, _301, recoverer, recoveree);
			}

			try {
				MessageContainer reply = entry.sendAndWaitSyncRequest(MessageWrapper.wrapForServer(
						new MasterCallMessage((byte) 1, recoveree), recoverer), JMSClusterProperties.STATUS_QUERY_TIMEOUT, false);
				if (reply instanceof ResultMessage && ((ResultMessage) reply).getResult() == Result.DOING) {
					return;
				}
			} catch (JMSException e) {
				// the recoverer could not be reached; another one is chosen
			}

			try {
				entry.getAgent().removeRecoveringInfo(recoverer, recoveree);
			} catch (AvailabilityException e) {
				if (logger.isLoggable(_21_LEVEL)) {
					logger.log(_21_LEVEL, _21, recoverer, e);
				}
			}
			addFailedRecoverer(recoverer);
		}
	}

	/**
	 * The configured servers that live and have not failed this job, in name order. The recoveree
	 * itself is never a candidate.
	 */
	private Set<String> candidates(Set<String> configured, Set<String> living, Set<String> unavailable) {
		Set<String> result = new TreeSet<String>(configured);
		result.retainAll(living);
		result.removeAll(unavailable);
		result.remove(recoveree);
		return result;
	}

	@Override
	public String toString() {
		return "RecoveryJob(" + recoveree + ")";
	}
}
