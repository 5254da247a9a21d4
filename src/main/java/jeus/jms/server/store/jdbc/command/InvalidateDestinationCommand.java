/*
 * Marks a destination row invalid by setting DEST_VALID to 0, leaving the row itself in place;
 * RecoverDestinationsCommand reads the flag back as false.
 */
package jeus.jms.server.store.jdbc.command;

import jeus.jms.common.destination.JeusDestination;
import jeus.jms.server.store.jdbc.DatabaseCommandParameter;
import jeus.jms.server.store.jdbc.IntegerUpdateCommand;
import jeus.jms.server.store.jdbc.JdbcDestinationStore;
import jeus.jms.server.store.jdbc.parameter.LongParameter;
import jeus.jms.server.store.jdbc.parameter.ShortParameter;

public class InvalidateDestinationCommand extends IntegerUpdateCommand<JdbcDestinationStore> {
	private final long id;

	public InvalidateDestinationCommand(JdbcDestinationStore store, JeusDestination destination) {
		super(store);
		this.id = destination.getId();
	}

	@Override
	public String getName() {
		return "INVALIDATE_DESTINATION";
	}

	@Override
	public String getQuery() {
		return "UPDATE " + store.getTableName() + " SET " + DEST_VALID + "=? WHERE " + DEST_ID + "=?";
	}

	@Override
	public DatabaseCommandParameter[] getParameters() {
		// The flag is a short, as in InsertDestinationCommand. Only the destination's ID is used,
		// so its in-memory valid flag is not changed here.
		return new DatabaseCommandParameter[] { new ShortParameter(DEST_VALID, (short) 0), new LongParameter(DEST_ID, id) };
	}
}
