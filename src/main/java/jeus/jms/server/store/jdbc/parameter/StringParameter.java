/*
 * Binds a String through setString under the varchar type. Unlike BytesParameter, it has no
 * separate branch for null.
 */
package jeus.jms.server.store.jdbc.parameter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import jeus.jms.server.store.jdbc.DatabaseCommandParameter;

public class StringParameter extends DatabaseCommandParameter<String> {

	public StringParameter(String name, String value) {
		super(name, value);
	}

	public String getType() {
		return "varchar";
	}

	public void setParameter(int index, PreparedStatement stmt) throws SQLException {
		stmt.setString(index, value);
	}
}
