/*
 * Writes a destination row made of its serialized external form plus the columns kept outside that
 * form. Parameters are rebuilt on each getParameters call, so the stored bytes reflect the
 * destination's state when they are bound, not when the command was made.
 * RecoverDestinationsCommand reads the same columns back.
 */
package jeus.jms.server.store.jdbc.command;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import jeus.jms.common.destination.JeusDestination;
import jeus.jms.server.store.jdbc.DatabaseCommandParameter;
import jeus.jms.server.store.jdbc.IntegerUpdateCommand;
import jeus.jms.server.store.jdbc.JdbcDestinationStore;
import jeus.jms.server.store.jdbc.parameter.BytesParameter;
import jeus.jms.server.store.jdbc.parameter.LongParameter;
import jeus.jms.server.store.jdbc.parameter.ShortParameter;
import jeus.jms.server.store.jdbc.parameter.StringParameter;

public class InsertDestinationCommand extends IntegerUpdateCommand<JdbcDestinationStore> {
	/**
	 * Held by reference; its state is read when parameters are built, not here.
	 */
	protected final JeusDestination destination;

	public InsertDestinationCommand(JdbcDestinationStore store, JeusDestination destination) {
		super(store);
		this.destination = destination;
	}

	@Override
	public String getName() {
		return "INSERT_DESTINATION";
	}

	@Override
	public String getQuery() {
		return "INSERT INTO " + store.getTableName() + " (" + DEST_NAME + ", " + DEST_TYPE + ", " + DEST_LEAST_VALID_ID
				+ ", " + DEST_VALID + ", " + DEST_DYNAMIC + ", " + DEST_DATA + ", " + DEST_ID
				+ ") VALUES (?, ?, ?, ?, ?, ?, ?)";
	}

	/**
	 * The destination ID comes last, so an update can bind the same parameters.
	 */
	@Override
	public DatabaseCommandParameter[] getParameters() {
		// The external form goes into an in-memory byte stream; flush pushes any bytes the data
		// stream still buffers before toByteArray is called.
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		try {
			DataOutputStream out = new DataOutputStream(data);
			destination.writeExternal(out);
			out.flush();
		} catch (IOException e) {
			// An IOException is rethrown unchecked, since getParameters declares no checked
			// exceptions.
			throw new IllegalStateException(e);
		}
		// Booleans are stored as shorts, 1 for true and 0 for false, which
		// RecoverDestinationsCommand reads back as true for any nonzero value; the order matches
		// the column list of the query.
		return new DatabaseCommandParameter[] {
				new StringParameter(DEST_NAME, destination.getLocalName()),
				new ShortParameter(DEST_TYPE, destination.getType()),
				new LongParameter(DEST_LEAST_VALID_ID, destination.getLeastValidID()),
				new ShortParameter(DEST_VALID, (short) (destination.isValid() ? 1 : 0)),
				new ShortParameter(DEST_DYNAMIC, (short) (destination.isDynamic() ? 1 : 0)),
				new BytesParameter(DEST_DATA, data.toByteArray()),
				new LongParameter(DEST_ID, destination.getId()) };
	}
}
