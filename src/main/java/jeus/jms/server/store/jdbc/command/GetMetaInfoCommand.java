/*
 * Reads the schema version recorded for this store's server. The query filters on SERVER_NAME,
 * which is bound from the store's server name, and the VERSION long from the first row is wrapped
 * in a Version.
 */
package jeus.jms.server.store.jdbc.command;

import java.sql.ResultSet;

import jeus.jms.Version;
import jeus.jms.server.store.jdbc.DatabaseCommandParameter;
import jeus.jms.server.store.jdbc.JdbcMetaInfoStore;
import jeus.jms.server.store.jdbc.SelectCommand;
import jeus.jms.server.store.jdbc.parameter.StringParameter;

public class GetMetaInfoCommand extends SelectCommand<Version, JdbcMetaInfoStore> {

	public GetMetaInfoCommand(JdbcMetaInfoStore store) {
		super(store);
	}

	@Override
	protected Version handleResult(ResultSet rs) throws Throwable {
		if (rs.next()) {
			// The long is the form InsertMetaInfoCommand writes through Version.toLong.
			long version = rs.getLong("VERSION");
			return new Version(version);
		}
		// A missing row yields AMBIGUOUS_VERSION rather than null, so checkVersion can call equals
		// on the result without a null check.
		return Version.AMBIGUOUS_VERSION;
	}

	@Override
	public String getName() {
		return "GET_METAINFO";
	}

	@Override
	public String getQuery() {
		return new StringBuilder()
				.append("SELECT ")
				.append("VERSION")
				.append(" FROM ")
				.append(store.getTableName())
				.append(" WHERE ")
				.append("SERVER_NAME")
				.append("=?").toString();
	}

	@Override
	public DatabaseCommandParameter[] getParameters() {
		return new DatabaseCommandParameter[] {
				new StringParameter("SERVER_NAME", store.getServerName())
		};
	}
}
