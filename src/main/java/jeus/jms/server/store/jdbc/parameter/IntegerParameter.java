/*
 * Binds an int through setInt under the SQL integer type. The constructor takes a primitive, so
 * the boxed value is never null here.
 */
package jeus.jms.server.store.jdbc.parameter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import jeus.jms.server.store.jdbc.DatabaseCommandParameter;

public class IntegerParameter extends DatabaseCommandParameter<Integer> {

	public IntegerParameter(String name, int value) {
		super(name, value);
	}

	public String getType() {
		return "integer";
	}

	public void setParameter(int index, PreparedStatement stmt) throws SQLException {
		stmt.setInt(index, value);
	}
}
