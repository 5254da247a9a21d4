/*
 * Base for read commands. Both executeStatement forms run the query, pass the result set to
 * handleResult and close the set in a finally block, whether handleResult returns or throws. The
 * statement itself is not closed here.
 */
package jeus.jms.server.store.jdbc;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * A query whose rows handleResult turns into the result; the result set is closed afterwards.
 */
public abstract class SelectCommand<T, S extends JdbcPersistenceStore> extends DatabaseCommand<T, S> {
	protected SelectCommand(S store) {
		super(store);
	}

	/**
	 * Must read everything it needs before returning, because the result set is closed right after
	 * it returns.
	 */
	protected abstract T handleResult(ResultSet rs) throws Throwable;

	@Override
	public T executeStatement(PreparedStatement stmt) throws Throwable {
		ResultSet rs = stmt.executeQuery();
		try {
			return handleResult(rs);
		} finally {
			store.closeResultSet(rs);
		}
	}

	@Override
	public T executeStatement(Statement stmt, String query) throws Throwable {
		ResultSet rs = stmt.executeQuery(query);
		try {
			return handleResult(rs);
		} finally {
			store.closeResultSet(rs);
		}
	}
}
