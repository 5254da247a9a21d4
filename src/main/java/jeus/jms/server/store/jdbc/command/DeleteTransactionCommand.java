/*
 * Deletes one transaction row by ID, the row InsertTransactionCommand wrote under the same key.
 */
package jeus.jms.server.store.jdbc.command;

import jeus.jms.server.store.jdbc.DatabaseCommandParameter;
import jeus.jms.server.store.jdbc.IntegerUpdateCommand;
import jeus.jms.server.store.jdbc.JdbcTransactionStore;
import jeus.jms.server.store.jdbc.parameter.LongParameter;

public class DeleteTransactionCommand extends IntegerUpdateCommand<JdbcTransactionStore> {
	private final long id;

	public DeleteTransactionCommand(JdbcTransactionStore store, long id) {
		super(store);
		this.id = id;
	}

	@Override
	public String getName() {
		return "DELETE_TRANSACTION";
	}

	@Override
	public String getQuery() {
		// The single placeholder takes TX_ID; an ID with no row deletes nothing.
		return "DELETE FROM " + store.getTableName() + " WHERE " + TX_ID + "=?";
	}

	@Override
	public DatabaseCommandParameter[] getParameters() {
		return new DatabaseCommandParameter[] { new LongParameter(TX_ID, id) };
	}
}
