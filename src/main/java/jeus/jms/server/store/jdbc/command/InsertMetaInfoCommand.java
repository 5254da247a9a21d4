/*
 * Records the running provider version for this store's server as a new meta-info row.
 */
package jeus.jms.server.store.jdbc.command;

import jeus.jms.Version;
import jeus.jms.server.store.jdbc.DatabaseCommandParameter;
import jeus.jms.server.store.jdbc.IntegerUpdateCommand;
import jeus.jms.server.store.jdbc.JdbcMetaInfoStore;
import jeus.jms.server.store.jdbc.parameter.LongParameter;
import jeus.jms.server.store.jdbc.parameter.StringParameter;

public class InsertMetaInfoCommand extends IntegerUpdateCommand<JdbcMetaInfoStore>  {

	public InsertMetaInfoCommand(JdbcMetaInfoStore store) {
		super(store);
	}

	@Override
	public String getName() {
		return "INSERT_METAINFO";
	}

	@Override
	public String getQuery() {
		// No column list is given, so values bind by table column order: server name first, then
		// version, as CreateMetaInfoTableCommand declares them.
		return "INSERT INTO " + store.getTableName() + " VALUES(?, ?)";
	}

	@Override
	public DatabaseCommandParameter[] getParameters() {
		return new DatabaseCommandParameter[] {
				new StringParameter("SERVER_NAME", store.getServerName()),
				new LongParameter("VERSION", Version.PROVIDER_VERSION.toLong())
		};
	}
}
