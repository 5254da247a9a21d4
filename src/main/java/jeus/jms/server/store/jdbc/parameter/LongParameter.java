/*
 * Binds a long through setLong under the SQL bigint type. The constructor takes a primitive, so
 * the boxed value is never null.
 */
package jeus.jms.server.store.jdbc.parameter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import jeus.jms.server.store.jdbc.DatabaseCommandParameter;

public class LongParameter extends DatabaseCommandParameter<Long> {

	public LongParameter(String name, long value) {
		super(name, value);
	}

	public String getType() {
		return "bigint";
	}

	public void setParameter(int index, PreparedStatement stmt) throws SQLException {
		stmt.setLong(index, value);
	}
}
