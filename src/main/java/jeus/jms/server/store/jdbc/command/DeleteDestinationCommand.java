/*
 * Deletes one destination's row by ID. It implements LazyDeleteWork, like the other deferred
 * delete commands. Message rows of the removed destination are not touched here;
 * DeleteUnrecoverableMessagesCommand deletes messages whose destination row no longer exists.
 */
package jeus.jms.server.store.jdbc.command;

import jeus.jms.common.destination.JeusDestination;
import jeus.jms.server.store.LazyDeleteWork;
import jeus.jms.server.store.jdbc.DatabaseCommandParameter;
import jeus.jms.server.store.jdbc.IntegerUpdateCommand;
import jeus.jms.server.store.jdbc.JdbcDestinationStore;
import jeus.jms.server.store.jdbc.parameter.LongParameter;

public class DeleteDestinationCommand extends IntegerUpdateCommand<JdbcDestinationStore> implements LazyDeleteWork {
	private final long id;

	public DeleteDestinationCommand(JdbcDestinationStore store, JeusDestination destination) {
		super(store);
		// Only the ID is captured, when the command is built, so later changes to the destination
		// object do not affect the statement.
		this.id = destination.getId();
	}

	@Override
	public String getName() {
		return "DELETE_DESTINATION";
	}

	@Override
	public String getQuery() {
		return "DELETE FROM " + store.getTableName() + " WHERE " + DEST_ID + "=?";
	}

	@Override
	public DatabaseCommandParameter[] getParameters() {
		return new DatabaseCommandParameter[] { new LongParameter(DEST_ID, id) };
	}
}
