/*
 * Reuses the insert command's destination and parameters but runs an UPDATE keyed by destination
 * ID instead of an INSERT.
 */
package jeus.jms.server.store.jdbc.command;

import jeus.jms.common.destination.JeusDestination;
import jeus.jms.server.store.jdbc.JdbcDestinationStore;

public class UpdateDestinationCommand extends InsertDestinationCommand {

	public UpdateDestinationCommand(JdbcDestinationStore store, JeusDestination destination) {
		super(store, destination);
	}

	@Override
	public String getName() {
		return "UPDATE_DESTINATION";
	}

	@Override
	public String getQuery() {
		// The inherited parameters bind by position, so they must come as name, type, least valid
		// ID, valid, dynamic, data, and then ID.
		return "UPDATE " + store.getTableName() + " SET " + DEST_NAME + "=?, " + DEST_TYPE + "=?, " + DEST_LEAST_VALID_ID
				+ "=?, " + DEST_VALID + "=?, " + DEST_DYNAMIC + "=?, " + DEST_DATA + "=? WHERE " + DEST_ID + "=?";
	}
}
