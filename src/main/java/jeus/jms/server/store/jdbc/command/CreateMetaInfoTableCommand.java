/*
 * Builds the DDL for the meta-info table, with a server-name column followed by a numeric version
 * column, and binds no parameters.
 */
package jeus.jms.server.store.jdbc.command;

import jeus.jms.server.store.jdbc.DatabaseCommandParameter;
import jeus.jms.server.store.jdbc.JdbcPersistenceStore;

public class CreateMetaInfoTableCommand extends CreateTableCommand {

	public CreateMetaInfoTableCommand(JdbcPersistenceStore store) {
		super(store);
	}

	@Override
	public String getName() {
		return "CREATE_METAINFO_TABLE";
	}

	@Override
	public String getQuery() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("CREATE TABLE ").append(store.getTableName()).append("(");
		// Column order here fixes the positional order that InsertMetaInfoCommand relies on.
		addColumn(buffer, "SERVER_NAME", String.class, true);
		addColumn(buffer, "VERSION", Long.class, true, null, true);
		buffer.append(")");
		return buffer.toString();
	}

	@Override
	public DatabaseCommandParameter[] getParameters() {
		// Empty because the DDL contains no placeholders.
		return new DatabaseCommandParameter[0];
	}
}
