/*
 * Builds the CREATE TABLE statement for the transaction table, storing each entry's bytes under
 * the ID that InsertTransactionCommand and DeleteTransactionCommand use.
 */
package jeus.jms.server.store.jdbc.command;

import jeus.jms.server.store.jdbc.JdbcPersistenceStore;

/**
 * One row per prepared XA participant.
 */
public class CreateTransactionTableCommand extends CreateTableCommand {

	public CreateTransactionTableCommand(JdbcPersistenceStore store) {
		super(store);
	}

	@Override
	public String getName() {
		return "CREATE_TRANSACTION_TABLE";
	}

	@Override
	public String getQuery() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("CREATE TABLE ").append(store.getTableName()).append("(");
		addColumn(buffer, TX_ID, Long.class, true);
		addColumn(buffer, TX_DATA, byte[].class, true);
		// With TX_ID as the key, inserting the same ID twice fails.
		buffer.append("PRIMARY KEY (").append(TX_ID).append("))");
		return buffer.toString();
	}
}
