/*
 * Selects the ID and data of each row in the transaction store's table, ordered by ID, and
 * collects them into a map from ID to bytes. An empty table gives an empty map.
 */
package jeus.jms.server.store.jdbc.command;

import java.sql.ResultSet;
import java.util.LinkedHashMap;
import java.util.Map;

import jeus.jms.server.store.jdbc.DatabaseCommandParameter;
import jeus.jms.server.store.jdbc.JdbcTransactionStore;
import jeus.jms.server.store.jdbc.SelectCommand;

/**
 * Reads every participant record, by participant ID.
 */
public class RecoverTransactionsCommand extends SelectCommand<Map<Long, byte[]>, JdbcTransactionStore> {

	public RecoverTransactionsCommand(JdbcTransactionStore store) {
		super(store);
	}

	@Override
	protected Map<Long, byte[]> handleResult(ResultSet rs) throws Throwable {
		// A LinkedHashMap keeps the ascending ID order of the query. A repeated ID would overwrite
		// the earlier value but keep its first position.
		Map<Long, byte[]> records = new LinkedHashMap<Long, byte[]>();
		while (rs.next()) {
			// The data column is read with no length limit.
			records.put(rs.getLong(TX_ID), dbmsPlatform.getBinaryData(rs, TX_DATA, Integer.MAX_VALUE));
		}
		return records;
	}

	@Override
	public String getName() {
		return "RECOVER_TRANSACTIONS";
	}

	@Override
	public String getQuery() {
		return "SELECT " + TX_ID + ", " + TX_DATA + " FROM " + store.getTableName() + " ORDER BY " + TX_ID;
	}

	@Override
	public DatabaseCommandParameter[] getParameters() {
		return new DatabaseCommandParameter[0];
	}
}
