/*
 * Reads every row of the destination table in ID order and turns each into a JeusDestination,
 * returning them as a list from handleResult. Each one is built from its stored type and name
 * together with the broker name given to the constructor, then filled from DEST_DATA and the
 * separate columns.
 */
package jeus.jms.server.store.jdbc.command;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import jeus.jms.common.destination.DestinationIdentity;
import jeus.jms.common.destination.JeusDestination;
import jeus.jms.server.store.jdbc.DatabaseCommandParameter;
import jeus.jms.server.store.jdbc.JdbcDestinationStore;
import jeus.jms.server.store.jdbc.SelectCommand;

/**
 * Rebuilds every stored destination from its type, name and external form.
 */
public class RecoverDestinationsCommand extends SelectCommand<List<JeusDestination>, JdbcDestinationStore> {
	/**
	 * Used in the identity of every recovered destination.
	 */
	private final String brokerName;

	public RecoverDestinationsCommand(JdbcDestinationStore store, String brokerName) {
		super(store);
		this.brokerName = brokerName;
	}

	@Override
	protected List<JeusDestination> handleResult(ResultSet rs) throws Throwable {
		// An empty table gives an empty list.
		List<JeusDestination> destinations = new ArrayList<JeusDestination>();
		while (rs.next()) {
			// The type is stored as a short and narrowed to a byte for the identity.
			JeusDestination destination = (JeusDestination) new DestinationIdentity((byte) rs.getShort(DEST_TYPE),
					brokerName, rs.getString(DEST_NAME)).getDestination();
			// Integer.MAX_VALUE is passed as the length because no length column is kept for
			// DEST_DATA, unlike message content.
			byte[] data = dbmsPlatform.getBinaryData(rs, DEST_DATA, Integer.MAX_VALUE);
			destination.readExternal(new DataInputStream(new ByteArrayInputStream(data)));
			// These columns are applied after readExternal, so their values are the ones kept;
			// valid and dynamic are true for any nonzero short.
			destination.setId(rs.getLong(DEST_ID));
			destination.setLeastValidID(rs.getLong(DEST_LEAST_VALID_ID));
			destination.setValid(rs.getShort(DEST_VALID) != 0);
			destination.setDynamic(rs.getShort(DEST_DYNAMIC) != 0);
			destinations.add(destination);
		}
		return destinations;
	}

	@Override
	public String getName() {
		return "RECOVER_DESTINATIONS";
	}

	@Override
	public String getQuery() {
		return "SELECT " + DEST_ID + ", " + DEST_NAME + ", " + DEST_TYPE + ", " + DEST_LEAST_VALID_ID + ", " + DEST_VALID
				+ ", " + DEST_DYNAMIC + ", " + DEST_DATA + " FROM " + store.getTableName() + " ORDER BY " + DEST_ID;
	}

	@Override
	public DatabaseCommandParameter[] getParameters() {
		return new DatabaseCommandParameter[0];
	}
}
