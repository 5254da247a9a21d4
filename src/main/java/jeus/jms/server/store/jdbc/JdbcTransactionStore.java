/*
 * Stores prepared XA participants as rows of serialized data. insert gives each participant a
 * fresh unique ID, writes its row and records the ID in records so delete can find it. recover
 * reads all rows into recovered, and resolveInternal passes each row to TransactionStoreAdaptor
 * before dropping the map. delete falls back to the participant's own ID when none was recorded.
 */
package jeus.jms.server.store.jdbc;

import java.util.HashMap;
import java.util.Map;

import jeus.jms.common.util.log.JeusMessage_JMS5;
import jeus.jms.common.util.log.LogUtils;
import jeus.jms.server.store.DurableSubscriptionMessageStore;
import jeus.jms.server.store.PersistenceStoreManager;
import jeus.jms.server.store.TransactionStore;
import jeus.jms.server.store.TransactionStoreAdaptor;
import jeus.jms.server.store.jdbc.command.CreateTableCommand;
import jeus.jms.server.store.jdbc.command.CreateTransactionTableCommand;
import jeus.jms.server.store.jdbc.command.DeleteTransactionCommand;
import jeus.jms.server.store.jdbc.command.InsertTransactionCommand;
import jeus.jms.server.store.jdbc.command.RecoverTransactionsCommand;
import jeus.jms.server.xa.XAParticipant;
import jeus.util.logging.JeusLogger;

/**
 * Prepared participants, one row each. A row's ID is the recovered participant's ID after a
 * restart; rows written now take IDs above every recovered one.
 */
public class JdbcTransactionStore extends JdbcPersistenceStore implements TransactionStore {
	private static final JeusLogger logger = LogUtils.getLogger(JdbcTransactionStore.class);

	/**
	 * Guarded by its own lock, since insert and delete are not synchronized methods.
	 */
	private final Map<XAParticipant, Long> records = new HashMap<XAParticipant, Long>();

	/**
	 * Set only by recover and cleared by resolveInternal, so resolveInternal needs recover to have
	 * run first.
	 */
	private Map<Long, byte[]> recovered;

	public JdbcTransactionStore(PersistenceStoreManager storeManager, DurableSubscriptionMessageStore dependentStore,
			String tableName) {
		super(storeManager, dependentStore, tableName);
	}

	@Override
	public void recover() throws Throwable {
		recovered = new RecoverTransactionsCommand(this).executeAndWait();
		for (Long id : recovered.keySet()) {
			recovered(id);
		}
	}

	@Override
	protected void resolveInternal() throws Throwable {
		if (LogUtils.isLoggable(logger, JeusMessage_JMS5._7672_LEVEL)) {
			LogUtils.log(logger, JeusMessage_JMS5._7672_LEVEL, JeusMessage_JMS5._7672);
		}
		for (Map.Entry<Long, byte[]> record : recovered.entrySet()) {
			TransactionStoreAdaptor.recover(storeManager, record.getKey(), record.getValue());
		}
		recovered = null;
	}

	public void insert(XAParticipant participant, byte[] data) {
		if (LogUtils.isLoggable(logger, JeusMessage_JMS5._7673_LEVEL)) {
			LogUtils.log(logger, JeusMessage_JMS5._7673_LEVEL, JeusMessage_JMS5._7673, participant);
		}
		long id = createUniqueID();
		// The ID is recorded only after the insert command has returned.
		new InsertTransactionCommand(this, id, data).executeAndWaitIfErrorSuspend();
		synchronized (records) {
			records.put(participant, id);
		}
	}

	public void delete(XAParticipant participant) {
		Long id;
		synchronized (records) {
			id = records.remove(participant);
		}
		// For example, a participant inserted here under ID 57 deletes row 57, while one missing
		// from records deletes the row under participant.getId().
		new DeleteTransactionCommand(this, id == null ? participant.getId() : id).executeAndWaitIfErrorSuspend();
	}

	@Override
	protected CreateTableCommand getCreateTableCommand() {
		return new CreateTransactionTableCommand(this);
	}
}
