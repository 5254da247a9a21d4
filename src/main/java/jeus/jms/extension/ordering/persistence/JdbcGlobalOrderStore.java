package jeus.jms.extension.ordering.persistence;

import java.util.List;

import jeus.jms.extension.ordering.GlobalOrderStatus;
import jeus.jms.server.store.BasePersistenceStore;
import jeus.jms.server.store.PersistenceStoreManager;
import jeus.jms.server.store.TransactionStore;
import jeus.jms.server.store.jdbc.JdbcMessageStore;

/**
 * In JDBC mode a message's global order clock is written with its row (MG_CLOCK) and read back
 * with it, and it goes with the row; so there is nothing to keep apart. It comes last in the JDBC
 * store chain, after the transaction store.
 */
public class JdbcGlobalOrderStore extends BasePersistenceStore implements GlobalOrderStore {
	private final JdbcMessageStore messageStore;

	public JdbcGlobalOrderStore(PersistenceStoreManager storeManager, JdbcMessageStore messageStore,
			TransactionStore dependentStore, String tableName) {
		super(storeManager, dependentStore);
		this.messageStore = messageStore;
	}

	@Override
	public void recover() throws Throwable {
	}

	public void insert(List<GlobalOrderStatus> statuses) {
	}

	public void delete(List<GlobalOrderStatus> statuses) {
	}

	@Override
	public String toString() {
		return "JdbcGlobalOrderStore[" + messageStore + "]";
	}
}
