/*
 * Persists topic durable subscriptions as table rows and rebuilds them after a restart. recover()
 * runs a recovery command, and recovered(...) takes the fields of one row. It rebuilds the
 * subscription on its topic manager and, on a local store, restores it. Rows stored as invalid, or
 * whose topic lookup fails, are queued in invalidSubscriptions until resolveInternal() deletes
 * them. The insert, update, delete and least-valid-ID writes are synchronized on the store and
 * first check the STARTED state.
 */
package jeus.jms.server.store.jdbc;

import java.util.ArrayList;
import java.util.List;

import javax.jms.JMSException;

import jeus.jms.common.BaseLifeCycle;
import jeus.jms.common.util.log.JeusMessage_JMS5;
import jeus.jms.common.util.log.LogUtils;
import jeus.jms.server.manager.DestinationUtil;
import jeus.jms.server.manager.SubscriptionUtil;
import jeus.jms.server.manager.TopicDurableSubscription;
import jeus.jms.server.manager.TopicManager;
import jeus.jms.server.store.DestinationStore;
import jeus.jms.server.store.DurableSubscriptionStore;
import jeus.jms.server.store.PersistenceStoreManager;
import jeus.jms.server.store.jdbc.command.CreateDurableSubscriptionTableCommand;
import jeus.jms.server.store.jdbc.command.CreateTableCommand;
import jeus.jms.server.store.jdbc.command.DeleteDurableSubscriptionCommand;
import jeus.jms.server.store.jdbc.command.InsertDurableSubscriptionCommand;
import jeus.jms.server.store.jdbc.command.RecoverDurableSubscriptionsCommand;
import jeus.jms.server.store.jdbc.command.UpdateDurableSubscriptionCommand;
import jeus.util.logging.JeusLogger;

/**
 * Durable subscription table store. Recovery rebuilds each valid subscription on its topic (for a
 * local store); rows that are no longer valid or whose topic is gone are deleted on resolution.
 */
public class JdbcDurableSubscriptionStore extends JdbcPersistenceStore implements DurableSubscriptionStore {
	private static final JeusLogger logger = LogUtils.getLogger(JdbcDurableSubscriptionStore.class);

	/**
	 * Row IDs to delete during resolution: rows stored as invalid and rows whose destination
	 * lookup or construction threw a JMSException. recovered fills it and resolveInternal empties
	 * it.
	 */
	private final List<Long> invalidSubscriptions = new ArrayList<Long>();

	public JdbcDurableSubscriptionStore(PersistenceStoreManager storeManager, DestinationStore dependentStore,
			String tableName) {
		super(storeManager, dependentStore, tableName);
	}

	@Override
	public void recover() throws Throwable {
		if (LogUtils.isLoggable(logger, JeusMessage_JMS5._7511_LEVEL)) {
			LogUtils.log(logger, JeusMessage_JMS5._7511_LEVEL, JeusMessage_JMS5._7511, tableName);
		}
		new RecoverDurableSubscriptionsCommand(this).executeAndWait();
	}

	public void recovered(long id, long destinationId, String clientID, String durableName, String selector,
			boolean noLocal, boolean valid, long leastValidID, boolean sort, boolean ascending, String key, String type) {
		// The ID goes to the base store's recovered(long) before any check, so that call is made
		// even for rows that end up queued for deletion.
		recovered(id);
		TopicDurableSubscription subscription;
		try {
			// A JMSException from this lookup or from either constructor sends the row to the
			// deletion list, with no log message and no restore attempt.
			TopicManager topicManager = (TopicManager) DestinationUtil.getDestinationManager(destinationId);
			// Only sorted rows use the constructor that takes ascending, key and type; for other
			// rows those three values are ignored.
			if (sort) {
				subscription = new TopicDurableSubscription(id, topicManager, clientID, durableName, selector, noLocal,
						valid, leastValidID, true, ascending, key, type);
			} else {
				subscription = new TopicDurableSubscription(id, topicManager, clientID, durableName, selector, noLocal,
						valid, leastValidID, true);
			}
		} catch (JMSException e) {
			invalidSubscriptions.add(id);
			return;
		}
		if (LogUtils.isLoggable(logger, JeusMessage_JMS5._7513_LEVEL)) {
			LogUtils.log(logger, JeusMessage_JMS5._7513_LEVEL, JeusMessage_JMS5._7513, subscription);
		}
		// An invalid row is still built and logged but only queued for deletion. A valid row is
		// restored onto its topic only when this store is local; otherwise it is built and left
		// alone.
		if (!valid) {
			invalidSubscriptions.add(id);
		} else if (isLocal()) {
			boolean restored;
			try {
				// A false result or a JMSException from the restore only produces a log message;
				// the row stays in the table and is not queued for deletion.
				restored = SubscriptionUtil.restoredDurableSubscription(subscription);
			} catch (JMSException e) {
				restored = false;
			}
			if (!restored && LogUtils.isLoggable(logger, JeusMessage_JMS5._7514_LEVEL)) {
				LogUtils.log(logger, JeusMessage_JMS5._7514_LEVEL, JeusMessage_JMS5._7514, subscription);
			}
		}
	}

	@Override
	protected void resolveInternal() throws Throwable {
		if (LogUtils.isLoggable(logger, JeusMessage_JMS5._7512_LEVEL)) {
			LogUtils.log(logger, JeusMessage_JMS5._7512_LEVEL, JeusMessage_JMS5._7512, tableName);
		}
		// Each queued row is deleted by its own command, in the order the rows were recovered.
		for (Long id : invalidSubscriptions) {
			new DeleteDurableSubscriptionCommand(this, id).executeAndWaitIfErrorSuspend();
		}
		// Emptying the list keeps a later resolution from deleting the same rows again.
		invalidSubscriptions.clear();
	}

	/**
	 * Like update, delete and increaseLeastValidID, this checks the STARTED state and holds the
	 * store lock while the command runs.
	 */
	public synchronized void insert(TopicDurableSubscription subscription) {
		checkState(BaseLifeCycle.State.STARTED);
		if (LogUtils.isLoggable(logger, JeusMessage_JMS5._7515_LEVEL)) {
			LogUtils.log(logger, JeusMessage_JMS5._7515_LEVEL, JeusMessage_JMS5._7515, subscription);
		}
		new InsertDurableSubscriptionCommand(this, subscription).executeAndWaitIfErrorSuspend();
	}

	public synchronized void update(TopicDurableSubscription subscription) {
		checkState(BaseLifeCycle.State.STARTED);
		if (LogUtils.isLoggable(logger, JeusMessage_JMS5._7516_LEVEL)) {
			LogUtils.log(logger, JeusMessage_JMS5._7516_LEVEL, JeusMessage_JMS5._7516, subscription);
		}
		new UpdateDurableSubscriptionCommand(this, subscription).executeAndWaitIfErrorSuspend();
	}

	public synchronized void delete(TopicDurableSubscription subscription) {
		checkState(BaseLifeCycle.State.STARTED);
		if (LogUtils.isLoggable(logger, JeusMessage_JMS5._7517_LEVEL)) {
			LogUtils.log(logger, JeusMessage_JMS5._7517_LEVEL, JeusMessage_JMS5._7517, subscription);
		}
		new DeleteDurableSubscriptionCommand(this, subscription.getId()).executeAndWaitIfErrorSuspend();
	}

	public synchronized void increaseLeastValidID(TopicDurableSubscription subscription) {
		checkState(BaseLifeCycle.State.STARTED);
		if (LogUtils.isLoggable(logger, JeusMessage_JMS5._7519_LEVEL)) {
			LogUtils.log(logger, JeusMessage_JMS5._7519_LEVEL, JeusMessage_JMS5._7519, subscription);
		}
		// The new least valid ID comes from the message store's unique ID sequence; the whole
		// subscription row is then rewritten. For example, if createUniqueID returns 1042, the
		// subscription gets leastValidID 1042 and then the update command runs.
		subscription.setLeastValidID(storeManager.getMessageStore().createUniqueID());
		new UpdateDurableSubscriptionCommand(this, subscription).executeAndWaitIfErrorSuspend();
	}

	@Override
	protected CreateTableCommand getCreateTableCommand() {
		return new CreateDurableSubscriptionTableCommand(this);
	}
}
