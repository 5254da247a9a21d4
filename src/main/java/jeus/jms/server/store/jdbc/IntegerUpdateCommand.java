/*
 * Fixes a database command's result to the JDBC update count, for prepared and plain statements
 * alike, and uses the command's name as its text.
 */
package jeus.jms.server.store.jdbc;

import java.sql.PreparedStatement;
import java.sql.Statement;

/**
 * An update whose result is the number of rows it changed.
 */
public abstract class IntegerUpdateCommand<S extends JdbcPersistenceStore> extends DatabaseCommand<Integer, S> {
	protected IntegerUpdateCommand(S store) {
		super(store);
	}

	@Override
	public Integer executeStatement(PreparedStatement stmt) throws Throwable {
		// For a statement that returns nothing, such as DDL, JDBC gives 0.
		return stmt.executeUpdate();
	}

	@Override
	public Integer executeStatement(Statement stmt, String query) throws Throwable {
		return stmt.executeUpdate(query);
	}

	@Override
	public String toString() {
		return getName();
	}
}
