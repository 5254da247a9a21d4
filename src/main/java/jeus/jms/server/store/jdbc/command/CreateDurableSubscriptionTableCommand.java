/*
 * Builds the CREATE TABLE statement for the durable subscription table, one row per subscription
 * keyed by DS_ID. Column types come from the database platform through addColumn, and the twelve
 * columns are the ones InsertDurableSubscriptionCommand writes and
 * RecoverDurableSubscriptionsCommand reads.
 */
package jeus.jms.server.store.jdbc.command;

import jeus.jms.server.store.jdbc.JdbcPersistenceStore;

public class CreateDurableSubscriptionTableCommand extends CreateTableCommand {

	public CreateDurableSubscriptionTableCommand(JdbcPersistenceStore store) {
		super(store);
	}

	@Override
	public String getName() {
		return "CREATE_DURABLE_SUBSCRIPTION_TABLE";
	}

	@Override
	public String getQuery() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("CREATE TABLE ").append(store.getTableName()).append("(");
		addColumn(buffer, DS_ID, Long.class, true);
		addColumn(buffer, DS_DEST_ID, Long.class, true);
		addColumn(buffer, DS_CLIENT_ID, String.class, true);
		addColumn(buffer, DS_NAME, String.class, true);
		// The selector allows NULL and is sized at 4000, a size addColumn hands to the platform
		// for string columns; last stays false because the primary key clause follows.
		addColumn(buffer, DS_SELECTOR, String.class, false, 4000, false);
		addColumn(buffer, DS_NO_LOCAL, Boolean.class, true);
		addColumn(buffer, DS_VALID, Boolean.class, true);
		addColumn(buffer, DS_LEAST_VALID_ID, Long.class, true);
		addColumn(buffer, DS_SORT, Boolean.class, true);
		addColumn(buffer, DS_ASCENDING, Boolean.class, true);
		// Like the selector, the sort key and sort type allow NULL.
		addColumn(buffer, DS_SORT_KEY, String.class, false);
		addColumn(buffer, DS_SORT_TYPE, String.class, false);
		// Every column ended with a comma, so this clause closes both the column list and the
		// statement.
		buffer.append("PRIMARY KEY (").append(DS_ID).append("))");
		return buffer.toString();
	}
}
