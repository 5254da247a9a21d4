/*
 * Moves a destination's least valid ID forward in memory when the command is built and writes it
 * to the destination row when the command runs. DeleteUnrecoverableMessagesCommand later removes
 * message rows whose ID falls below the stored value.
 */
package jeus.jms.server.store.jdbc.command;

import jeus.jms.common.destination.JeusDestination;
import jeus.jms.server.store.jdbc.DatabaseCommandParameter;
import jeus.jms.server.store.jdbc.IntegerUpdateCommand;
import jeus.jms.server.store.jdbc.JdbcDestinationStore;
import jeus.jms.server.store.jdbc.parameter.LongParameter;

/**
 * Raises the destination's least valid ID to a fresh message ID, so every message stored before is
 * no longer valid, and writes it.
 */
public class IncreaseDestinationLeastValidIDCommand extends IntegerUpdateCommand<JdbcDestinationStore> {
	private final long id;
	private final long leastValidID;

	public IncreaseDestinationLeastValidIDCommand(JdbcDestinationStore store, JeusDestination destination) {
		super(store);
		this.id = destination.getId();
		// The value is drawn from the message store's ID generator at construction, not at
		// execution.
		this.leastValidID = store.getStoreManager().getMessageStore().createUniqueID();
		// The destination object is changed before the statement runs, so memory and table differ
		// until it executes, and if it fails the raised value stays in memory.
		destination.setLeastValidID(leastValidID);
	}

	@Override
	public String getName() {
		return "INCREASE_DESTINATION_LEAST_VALID_ID";
	}

	@Override
	public String getQuery() {
		return "UPDATE " + store.getTableName() + " SET " + DEST_LEAST_VALID_ID + "=? WHERE " + DEST_ID + "=?";
	}

	@Override
	public DatabaseCommandParameter[] getParameters() {
		// Order follows the query: the new least valid ID, then the destination ID.
		return new DatabaseCommandParameter[] { new LongParameter(DEST_LEAST_VALID_ID, leastValidID),
				new LongParameter(DEST_ID, id) };
	}
}
