/*
 * Writes message statuses through the JDBC message store rather than through a table of its own.
 * store() writes each status's current value and delete() writes 0. Both send one folded batch
 * update keyed by message ID. init, start and shutdown do nothing, and the unique ID, broker name
 * and locality all come from the message store.
 */
package jeus.jms.server.store.jdbc;

import jeus.jms.server.manager.MessageStatus;
import jeus.jms.server.store.MessageStatusStore;
import jeus.jms.server.store.PersistenceStoreManager;
import jeus.jms.server.store.jdbc.command.UpdateMessageStatusCommand;

/**
 * In JDBC mode a message status is kept in its message's row, so this writes through the message
 * store; it has no table or life cycle of its own.
 */
public class JdbcMessageStatusStoreWrapper implements MessageStatusStore {
	private final PersistenceStoreManager storeManager;

	private final JdbcMessageStore store;

	public JdbcMessageStatusStoreWrapper(PersistenceStoreManager storeManager, JdbcMessageStore store, String tableName) {
		this.storeManager = storeManager;
		this.store = store;
	}

	public void init() {
	}

	public void start() {
	}

	public void shutdown() {
	}

	public void store(MessageStatus[] statuses) {
		write(statuses, false);
	}

	public void delete(MessageStatus[] statuses) {
		write(statuses, true);
	}

	/**
	 * Null entries are skipped. Because OrBatchUpdateCommand groups by every value but the key,
	 * two statuses for messages 7 and 9 with current value 3 become one statement ending in IN (?,
	 * ?). On delete, every status writes 0, so all of them fall into the same group.
	 */
	private void write(MessageStatus[] statuses, boolean clear) {
		OrBatchUpdateCommand<UpdateMessageStatusCommand, JdbcMessageStore> command = new OrBatchUpdateCommand<UpdateMessageStatusCommand, JdbcMessageStore>(
				"BATCH_UPDATE_MESSAGE_STATUS", store, false);
		for (MessageStatus status : statuses) {
			if (status != null) {
				command.addCommand(new UpdateMessageStatusCommand(store, status.getMessageID(),
						clear ? 0 : status.getCurrent()));
			}
		}
		command.executeAndWaitIfErrorSuspend();
	}

	public long createUniqueID() {
		return store.createUniqueID();
	}

	public String getBrokerName() {
		return store.getBrokerName();
	}

	public boolean isLocal() {
		return store.isLocal();
	}

	public PersistenceStoreManager getStoreManager() {
		return storeManager;
	}
}
