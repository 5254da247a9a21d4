package jeus.jms.server.store.jdbc.command;

import jeus.jms.server.store.LazyDeleteWork;
import jeus.jms.server.store.jdbc.DatabaseCommandParameter;
import jeus.jms.server.store.jdbc.IntegerUpdateCommand;
import jeus.jms.server.store.jdbc.JdbcMessageStore;

/**
 * Deletes the message rows left behind by recovery: those whose destination row is gone or whose
 * ID is below the destination's least valid ID.
 */
public class DeleteUnrecoverableMessagesCommand extends IntegerUpdateCommand<JdbcMessageStore> implements LazyDeleteWork {

	public DeleteUnrecoverableMessagesCommand(JdbcMessageStore store) {
		super(store);
	}

	@Override
	public String getName() {
		return "DELETE_UNRECOVERABLE_MESSAGES";
	}

	@Override
	public String getQuery() {
		return "DELETE FROM " + store.getTableName() + " WHERE NOT EXISTS (SELECT " + DEST_ID + " FROM "
				+ store.getStoreManager().getDestinationTableName() + " WHERE " + DEST_ID + " = " + MG_DEST_ID
				+ " AND " + DEST_LEAST_VALID_ID + " <= " + MG_ID + ")";
	}

	@Override
	public DatabaseCommandParameter[] getParameters() {
		return new DatabaseCommandParameter[0];
	}
}
