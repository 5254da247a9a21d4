/*
 * Binds a byte array as a blob, and shows its size rather than its content when printed.
 */
package jeus.jms.server.store.jdbc.parameter;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;

import jeus.jms.server.store.jdbc.DatabaseCommandParameter;

/**
 * Binary data; a null value is stored as SQL NULL.
 */
public class BytesParameter extends DatabaseCommandParameter<byte[]> {

	public BytesParameter(String name, byte[] value) {
		super(name, value);
	}

	public String getType() {
		return "blob";
	}

	public void setParameter(int index, PreparedStatement stmt) throws SQLException {
		// A null array goes through setNull with Types.BLOB, so the driver is given an explicit
		// SQL type.
		if (value == null) {
			stmt.setNull(index, Types.BLOB);
		} else {
			stmt.setBytes(index, value);
		}
	}

	@Override
	public String toString() {
		// Only the length is printed; for example, a 14-byte value named data prints as
		// data(blob)=14 bytes.
		return name + "(blob)=" + (value == null ? "null" : value.length + " bytes");
	}
}
