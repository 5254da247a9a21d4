/*
 * Binds a short through setShort under the SQL smallint type. The constructor takes a primitive,
 * so the boxed value is never null.
 */
package jeus.jms.server.store.jdbc.parameter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import jeus.jms.server.store.jdbc.DatabaseCommandParameter;

public class ShortParameter extends DatabaseCommandParameter<Short> {

	public ShortParameter(String name, short value) {
		super(name, value);
	}

	public String getType() {
		return "smallint";
	}

	public void setParameter(int index, PreparedStatement stmt) throws SQLException {
		stmt.setShort(index, value);
	}
}
