/*
 * Sets only the main status column of one message row, keyed by message ID, and leaves the
 * sub-status column alone. RecoverMessagesCommand later ORs the two columns back together. If no
 * row has the ID, nothing changes.
 */
package jeus.jms.server.store.jdbc.command;

import jeus.jms.server.store.jdbc.DatabaseCommandParameter;
import jeus.jms.server.store.jdbc.IntegerUpdateCommand;
import jeus.jms.server.store.jdbc.JdbcMessageStore;
import jeus.jms.server.store.jdbc.parameter.LongParameter;
import jeus.jms.server.store.jdbc.parameter.ShortParameter;

/**
 * Writes a message status into its message's row; 0 clears it.
 */
public class UpdateMessageStatusCommand extends IntegerUpdateCommand<JdbcMessageStore> {
	private final long id;
	private final short status;

	public UpdateMessageStatusCommand(JdbcMessageStore store, long id, short status) {
		super(store);
		this.id = id;
		this.status = status;
	}

	@Override
	public String getName() {
		return "UPDATE_MESSAGE_STATUS";
	}

	@Override
	public String getQuery() {
		return "UPDATE " + store.getTableName() + " SET " + MG_STATUS + "=? WHERE " + MG_ID + "=?";
	}

	@Override
	public DatabaseCommandParameter[] getParameters() {
		// The order matches the query: status for SET first, then ID for WHERE.
		return new DatabaseCommandParameter[] { new ShortParameter(MG_STATUS, status), new LongParameter(MG_ID, id) };
	}
}
