/*
 * Recovery and live writes take separate paths. recover runs a command that reads the table;
 * recovered takes one row, joins it to its message through the message store, and files it either
 * under its XA key or as garbage. recoverXAConsumption then lets the transaction store claim
 * delivered rows, and resolveInternal hands the rest to their subscription managers, deletes the
 * garbage rows and empties both collections. Live inserts, updates and deletes go through execute,
 * which runs a command now or adds it to the current XA participant's batch of that name.
 */
package jeus.jms.server.store.jdbc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.jms.JMSException;

import jeus.jms.common.util.log.JeusMessage_JMS5;
import jeus.jms.common.util.log.LogUtils;
import jeus.jms.server.manager.SubscriptionUtil;
import jeus.jms.server.manager.TopicDurableSubscriptionManager;
import jeus.jms.server.manager.TopicDurableSubscriptionStatus;
import jeus.jms.server.message.SubscriptionMessage;
import jeus.jms.server.store.DurableSubscriptionMessageStore;
import jeus.jms.server.store.PersistenceStoreManager;
import jeus.jms.server.store.jdbc.command.CreateSubscriptionMessageTableCommand;
import jeus.jms.server.store.jdbc.command.CreateTableCommand;
import jeus.jms.server.store.jdbc.command.DeleteSubscriptionMessageCommand;
import jeus.jms.server.store.jdbc.command.InsertSubscriptionMessageCommand;
import jeus.jms.server.store.jdbc.command.RecoverSubscriptionMessagesCommand;
import jeus.jms.server.store.jdbc.command.UpdateSubscriptionMessageCommand;
import jeus.jms.server.xa.XAParticipant;
import jeus.jms.server.xa.XATopicDurableConsumptionKey;
import jeus.jms.server.xa.XATopicDurableSubscription;
import jeus.util.logging.JeusLogger;

/**
 * The durable subscriptions' statuses of stored messages, one row per message and subscription. A
 * row goes once the subscription is done with the message (status 6). On recovery each row is
 * joined to its recovered message; delivered ones (5) wait for the transaction store to claim them
 * as prepared XA consumptions, and on resolution the rest go back to their subscriptions, or are
 * deleted when the subscription was already done with them or is gone.
 */
public class JdbcDurableSubscriptionMessageStore extends JdbcPersistenceStore implements DurableSubscriptionMessageStore {
	private static final JeusLogger logger = LogUtils.getLogger(JdbcDurableSubscriptionMessageStore.class);

	/**
	 * One batch name per kind of write, so the inserts, updates and deletes of one XA phase go
	 * into separate batches.
	 */
	private static final String XA_BATCH_INSERT_COMMAND_NAME = "XA_BATCH_INSERT_SUBSCRIPTION_MESSAGES";

	private static final String XA_BATCH_UPDATE_COMMAND_NAME = "XA_BATCH_UPDATE_SUBSCRIPTION_MESSAGES";

	private static final String XA_BATCH_DELETE_COMMAND_NAME = "XA_BATCH_DELETE_SUBSCRIPTION_MESSAGES";

	/**
	 * Kept as the concrete type because recovered needs its recoverSubscriptionMessage.
	 */
	private final JdbcMessageStore messageStore;

	/**
	 * Recovered rows keyed by message and subscription ID, waiting to be claimed by XA recovery or
	 * handled at resolution; the linked map keeps resolution in recovery order.
	 */
	private final Map<XATopicDurableConsumptionKey, SubscriptionMessage> recovered = new LinkedHashMap<XATopicDurableConsumptionKey, SubscriptionMessage>();

	/**
	 * Message and subscription ID pairs of rows that could not be joined to a message, deleted by
	 * ID at resolution.
	 */
	private final List<long[]> garbage = new ArrayList<long[]>();

	public JdbcDurableSubscriptionMessageStore(PersistenceStoreManager storeManager, JdbcMessageStore messageStore,
			String tableName) {
		super(storeManager, messageStore, tableName);
		this.messageStore = messageStore;
	}

	@Override
	public void recover() throws Throwable {
		new RecoverSubscriptionMessagesCommand(this).executeAndWait();
	}

	/**
	 * A JMSException anywhere in the try block leaves message null, so the row becomes garbage, as
	 * does a row for which the message store returns no message.
	 */
	public void recovered(long messageId, long subscriptionId, short status) {
		SubscriptionMessage message = null;
		try {
			TopicDurableSubscriptionManager manager = (TopicDurableSubscriptionManager) SubscriptionUtil
					.getSubscriptionManager(subscriptionId);
			TopicDurableSubscriptionStatus subscriptionStatus = new TopicDurableSubscriptionStatus(messageId,
					subscriptionId, manager.getSubscription().getLeastValidID());
			subscriptionStatus.setCurrent(status);
			if (LogUtils.isLoggable(logger, JeusMessage_JMS5._7631_LEVEL)) {
				LogUtils.log(logger, JeusMessage_JMS5._7631_LEVEL, JeusMessage_JMS5._7631, subscriptionStatus);
			}
			message = messageStore.recoverSubscriptionMessage(subscriptionStatus);
			if (message != null) {
				// Copying the message's reference marks the status as stored; update and delete
				// both check it before writing.
				subscriptionStatus.setStoreReference(message.getStoreReference());
			}
		} catch (JMSException e) {
			// the subscription is gone
		}
		if (message == null) {
			garbage.add(new long[] { messageId, subscriptionId });
		} else {
			// Keyed the way the transaction store adaptor rebuilds a durable consumption key, so
			// recoverXAConsumption finds the row.
			recovered.put(new XATopicDurableConsumptionKey(messageId, subscriptionId), message);
		}
	}

	/**
	 * Claims a row only when its status is delivered (5). The row leaves recovered, so
	 * resolveInternal will not touch it, and the manager takes it back as delivered. No row, or
	 * any other status, returns null and leaves the map as it is. This must run before
	 * resolveInternal, which deletes rows still at 5.
	 */
	public XATopicDurableSubscription recoverXAConsumption(XATopicDurableConsumptionKey key) {
		if (LogUtils.isLoggable(logger, JeusMessage_JMS5._7638_LEVEL)) {
			LogUtils.log(logger, JeusMessage_JMS5._7638_LEVEL, JeusMessage_JMS5._7638, key);
		}
		SubscriptionMessage message = recovered.get(key);
		if (message != null && message.isStatus((short) 5)) {
			recovered.remove(key);
			TopicDurableSubscriptionManager manager = (TopicDurableSubscriptionManager) message.getSubscriptionManager();
			manager.recoverAsDelivered(true, message);
			return new XATopicDurableSubscription(manager, message);
		}
		return null;
	}

	@Override
	protected void resolveInternal() throws Throwable {
		if (LogUtils.isLoggable(logger, JeusMessage_JMS5._7633_LEVEL)) {
			LogUtils.log(logger, JeusMessage_JMS5._7633_LEVEL, JeusMessage_JMS5._7633);
		}
		// Example: a row recovered at 3 goes back as transmitted, and a row at 4 is taken back as
		// arrived, like 1. A row at 5 that no transaction claimed, or at 6, falls to the last
		// branch and is deleted.
		for (SubscriptionMessage message : recovered.values()) {
			TopicDurableSubscriptionManager manager = (TopicDurableSubscriptionManager) message.getSubscriptionManager();
			short status = message.getSubscriptionStatus().getCurrent();
			if (status == 1 || status == 4) {
				if (LogUtils.isLoggable(logger, JeusMessage_JMS5._7635_LEVEL)) {
					LogUtils.log(logger, JeusMessage_JMS5._7635_LEVEL, JeusMessage_JMS5._7635, message.getSubscriptionStatus());
				}
				manager.recoverAsArrived(message);
			} else if (status == 2) {
				manager.recoverAsReceived(message);
			} else if (status == 3) {
				manager.recoverAsTransmitted(message);
			} else {
				if (LogUtils.isLoggable(logger, JeusMessage_JMS5._7636_LEVEL)) {
					LogUtils.log(logger, JeusMessage_JMS5._7636_LEVEL, JeusMessage_JMS5._7636, message.getSubscriptionStatus());
				}
				delete(message);
			}
		}
		// Both collections are emptied, so a later resolve has nothing to redo.
		recovered.clear();
		for (long[] ids : garbage) {
			// Garbage rows have no status object holding a store reference, so they are deleted by
			// their IDs rather than through delete.
			new DeleteSubscriptionMessageCommand(this, ids[0], ids[1]).executeAndWaitIfErrorSuspend();
		}
		garbage.clear();
	}

	public void insert(SubscriptionMessage message) {
		insert(message, message.getSubscriptionStatus().getCurrent());
	}

	/**
	 * sync is ignored; only execute decides whether the write runs now.
	 */
	public void insert(boolean sync, SubscriptionMessage message) {
		insert(message, message.getSubscriptionStatus().getCurrent());
	}

	public void insert(SubscriptionMessage[] messages) {
		for (SubscriptionMessage message : messages) {
			insert(message);
		}
	}

	/**
	 * sync is ignored here too; the call goes to the two-argument insert.
	 */
	public void insert(boolean sync, SubscriptionMessage message, short next) {
		insert(message, next);
	}

	/**
	 * Only a stored message's status is kept; the status then refers to the message's row.
	 */
	public void insert(SubscriptionMessage message, short next) {
		// A message that was not written to the message store gets no status row. Its status keeps
		// a null reference, so later updates and deletes skip it as well.
		if (message.getStoreReference() == null) {
			return;
		}
		if (LogUtils.isLoggable(logger, JeusMessage_JMS5._7639_LEVEL)) {
			LogUtils.log(logger, JeusMessage_JMS5._7639_LEVEL, JeusMessage_JMS5._7639, message.getSubscriptionStatus());
		}
		TopicDurableSubscriptionStatus status = (TopicDurableSubscriptionStatus) message.getSubscriptionStatus();
		execute(XA_BATCH_INSERT_COMMAND_NAME, new InsertSubscriptionMessageCommand(this, status.getMessageId(),
				status.getDurableSubscriptionId(), next));
		// Set once the command has run or been queued, not when it commits; inside an XA phase the
		// row is not yet written at this point.
		status.setStoreReference(message.getStoreReference());
	}

	public void update(SubscriptionMessage message) {
		update(message, message.getSubscriptionStatus().getCurrent());
	}

	public void update(boolean sync, SubscriptionMessage message) {
		update(message, message.getSubscriptionStatus().getCurrent());
	}

	public void update(boolean sync, SubscriptionMessage message, short next) {
		update(message, next);
	}

	public void update(SubscriptionMessage[] messages, short next) {
		for (SubscriptionMessage message : messages) {
			update(message, next);
		}
	}

	/**
	 * Done (6) deletes the row.
	 */
	public void update(SubscriptionMessage message, short next) {
		TopicDurableSubscriptionStatus status = (TopicDurableSubscriptionStatus) message.getSubscriptionStatus();
		if (status.getStoreReference() == null) {
			return;
		}
		if (LogUtils.isLoggable(logger, JeusMessage_JMS5._7642_LEVEL)) {
			LogUtils.log(logger, JeusMessage_JMS5._7642_LEVEL, JeusMessage_JMS5._7642, status, String.valueOf(next));
		}
		// Example: done (6) on a stored status deletes the row and clears the reference; any other
		// value rewrites the row's status.
		if (next == 6) {
			delete(message);
		} else {
			execute(XA_BATCH_UPDATE_COMMAND_NAME, new UpdateSubscriptionMessageCommand(this, status.getMessageId(),
					status.getDurableSubscriptionId(), next));
		}
	}

	public void delete(boolean sync, SubscriptionMessage message) {
		delete(message);
	}

	public void delete(SubscriptionMessage message) {
		TopicDurableSubscriptionStatus status = (TopicDurableSubscriptionStatus) message.getSubscriptionStatus();
		if (status.getStoreReference() == null) {
			return;
		}
		execute(XA_BATCH_DELETE_COMMAND_NAME, new DeleteSubscriptionMessageCommand(this, status.getMessageId(),
				status.getDurableSubscriptionId()));
		// With the reference cleared, a repeated delete or a later update does nothing.
		status.setStoreReference(null);
	}

	/**
	 * Inside an XA phase the command joins the participant's batch of that name; otherwise it runs
	 * now.
	 */
	private void execute(String batchName, IntegerUpdateCommand<JdbcDurableSubscriptionMessageStore> command) {
		// When there is no current participant, the command runs and waits at once.
		XAParticipant participant = XAParticipant.getCurrentXAParticipant();
		if (participant == null) {
			command.executeAndWaitIfErrorSuspend();
			return;
		}
		JdbcXASynchronization xaSync = (JdbcXASynchronization) participant.getXASynchronization();
		// Lookup and add happen under the synchronization's lock, so two calls cannot each create
		// a batch with the same name.
		synchronized (xaSync) {
			BatchUpdateCommand batch = (BatchUpdateCommand) xaSync.getCommand(batchName);
			if (batch == null) {
				batch = new BatchUpdateCommand<IntegerUpdateCommand, JdbcDurableSubscriptionMessageStore>(batchName, this,
						false);
				xaSync.addCommand(batch);
			}
			batch.addCommand(command);
		}
	}

	@Override
	protected CreateTableCommand getCreateTableCommand() {
		// The table this store writes is created by the subscription message table command.
		return new CreateSubscriptionMessageTableCommand(this);
	}
}
