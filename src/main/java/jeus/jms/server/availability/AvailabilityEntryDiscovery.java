package jeus.jms.server.availability;

import static jeus.jms.server.availability.JeusMessage_JMSAvailabilityManagement.*;

import javax.availability.management.AvailabilityException;
import javax.availability.management.HealthState;
import javax.jms.JMSException;

import jeus.jms.common.message.MessageContainer;
import jeus.jms.common.message.admin.AdminMessage;
import jeus.jms.server.availability.message.FailoverResultMessage;
import jeus.jms.server.availability.message.MessageWrapper;
import jeus.jms.server.availability.message.ReplyStatusMessage;
import jeus.jms.server.availability.message.Result;
import jeus.util.logging.JeusLogger;

/**
 * Probes a server suspected of failure up to the given number of times, waiting the timeout for
 * each answer. A HEALTHY answer ends in onDiscoverySuccess; no such answer in any try ends in
 * onDiscoveryFailure. If the listener cannot recover the server, a FAILED result is broadcast so
 * the master hands the job to another server.
 */
public class AvailabilityEntryDiscovery implements Runnable {
	private static final JeusLogger logger = JeusLogger.getLogger(AvailabilityEntryDiscovery.class);

	private final AvailabilityEntry entry;
	private final AvailabilityEntryDiscoveryListener listener;
	private final String recoveree;
	private final AdminMessage probe;
	private final int tries;
	private final long timeout;

	public AvailabilityEntryDiscovery(AvailabilityEntry entry, AvailabilityEntryDiscoveryListener listener,
			String recoveree, AdminMessage probe, int tries, long timeout) {
		this.entry = entry;
		this.listener = listener;
		this.recoveree = recoveree;
		this.probe = probe;
		this.tries = tries;
		this.timeout = timeout;
	}

	@Override
	public void run() {
		if (isAlive()) {
			try {
				listener.onDiscoverySuccess(recoveree);
			} catch (AvailabilityException e) {
				if (logger.isLoggable(_401_LEVEL)) {
					logger.log(_401_LEVEL, _401, recoveree, e);
				}
			}
			return;
		}
		if (Thread.currentThread().isInterrupted()) {
			return;
		}

		try {
			listener.onDiscoveryFailure(recoveree);
		} catch (AvailabilityException e) {
			if (logger.isLoggable(_400_LEVEL)) {
				logger.log(_400_LEVEL, _400, recoveree, e);
			}
			entry.broadcastAllWithoutException(new FailoverResultMessage(recoveree, Result.FAILED));
		}
	}

	private boolean isAlive() {
		for (int i = 0; i < tries; i++) {
			long started = System.currentTimeMillis();
			try {
				MessageContainer reply = entry.sendAndWaitSyncRequest(MessageWrapper.wrapForServer(probe, recoveree),
						timeout, false);
				if (reply instanceof ReplyStatusMessage && ((ReplyStatusMessage) reply).getState() == HealthState.HEALTHY) {
					return true;
				}
			} catch (JMSException e) {
				if (logger.isLoggable(_402_LEVEL)) {
					logger.log(_402_LEVEL, _402, probe, recoveree, timeout, e);
				}
			}
			// A dead server refuses at once and a starting one may answer at once; the try still lasts the whole timeout.
			long left = timeout - (System.currentTimeMillis() - started);
			if (left > 0) {
				try {
					Thread.sleep(left);
				} catch (InterruptedException ie) {
					Thread.currentThread().interrupt();
					return false;
				}
			}
		}
		return false;
	}
}
