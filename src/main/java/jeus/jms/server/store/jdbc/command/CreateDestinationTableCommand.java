package jeus.jms.server.store.jdbc.command;

import jeus.jms.server.store.jdbc.JdbcPersistenceStore;

/**
 * One row per destination. DEST_DATA is the destination's external form; the least valid ID, the
 * valid and the dynamic flags are not part of it and have columns of their own.
 */
public class CreateDestinationTableCommand extends CreateTableCommand {

	public CreateDestinationTableCommand(JdbcPersistenceStore store) {
		super(store);
	}

	@Override
	public String getName() {
		return "CREATE_DESTINATION_TABLE";
	}

	@Override
	public String getQuery() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("CREATE TABLE ").append(store.getTableName()).append("(");
		addColumn(buffer, DEST_ID, Long.class, true);
		addColumn(buffer, DEST_NAME, String.class, true);
		addColumn(buffer, DEST_TYPE, Short.class, true);
		addColumn(buffer, DEST_LEAST_VALID_ID, Long.class, true);
		addColumn(buffer, DEST_VALID, Boolean.class, true);
		addColumn(buffer, DEST_DYNAMIC, Boolean.class, true);
		addColumn(buffer, DEST_DATA, byte[].class, true);
		buffer.append("PRIMARY KEY (").append(DEST_ID).append("))");
		return buffer.toString();
	}
}
