package jeus.jms.server.store.jdbc.command;

import jeus.jms.server.store.jdbc.DatabaseCommandParameter;
import jeus.jms.server.store.jdbc.IntegerUpdateCommand;
import jeus.jms.server.store.jdbc.JdbcPersistenceStore;

/**
 * Creates a store's table; column types come from the database platform.
 */
public abstract class CreateTableCommand extends IntegerUpdateCommand<JdbcPersistenceStore> {

	protected CreateTableCommand(JdbcPersistenceStore store) {
		super(store);
	}

	protected void addColumn(StringBuffer buffer, String name, Class<?> type, boolean notNull) {
		addColumn(buffer, name, type, notNull, null, false);
	}

	/**
	 * size applies to string columns. Every column but the last is followed by a comma.
	 */
	protected void addColumn(StringBuffer buffer, String name, Class<?> type, boolean notNull, Object size, boolean last) {
		buffer.append(name).append(' ').append(dbmsPlatform.getColumnType(type, size));
		if (notNull) {
			buffer.append(" NOT NULL");
		}
		if (!last) {
			buffer.append(", ");
		}
	}

	@Override
	public DatabaseCommandParameter[] getParameters() {
		return new DatabaseCommandParameter[0];
	}
}
