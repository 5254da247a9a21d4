/*
 * Writes one transaction row: an ID and a byte payload given by the caller.
 */
package jeus.jms.server.store.jdbc.command;

import jeus.jms.server.store.jdbc.DatabaseCommandParameter;
import jeus.jms.server.store.jdbc.IntegerUpdateCommand;
import jeus.jms.server.store.jdbc.JdbcTransactionStore;
import jeus.jms.server.store.jdbc.parameter.BytesParameter;
import jeus.jms.server.store.jdbc.parameter.LongParameter;

public class InsertTransactionCommand extends IntegerUpdateCommand<JdbcTransactionStore> {
	private final long id;
	private final byte[] data;

	public InsertTransactionCommand(JdbcTransactionStore store, long id, byte[] data) {
		super(store);
		this.id = id;
		// The array is kept by reference, so changes the caller makes to it before the command
		// executes reach the stored bytes.
		this.data = data;
	}

	@Override
	public String getName() {
		return "INSERT_TRANSACTION";
	}

	@Override
	public String getQuery() {
		return "INSERT INTO " + store.getTableName() + " (" + TX_ID + ", " + TX_DATA + ") VALUES (?, ?)";
	}

	@Override
	public DatabaseCommandParameter[] getParameters() {
		// Order matches the column list, ID then data; a duplicate ID violates the primary key.
		return new DatabaseCommandParameter[] { new LongParameter(TX_ID, id), new BytesParameter(TX_DATA, data) };
	}
}
