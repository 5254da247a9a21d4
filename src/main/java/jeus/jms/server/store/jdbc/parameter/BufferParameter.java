/*
 * Binds a Buffer as a blob statement parameter by streaming its remaining bytes.
 */
package jeus.jms.server.store.jdbc.parameter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import jeus.io.buffer.Buffer;
import jeus.io.buffer.BufferInputStream;
import jeus.jms.server.store.jdbc.DatabaseCommandParameter;

public class BufferParameter extends DatabaseCommandParameter<Buffer> {

	public BufferParameter(String name, Buffer value) {
		super(name, value);
	}

	public String getType() {
		return "blob";
	}

	public void setParameter(int index, PreparedStatement stmt) throws SQLException {
		// The length is the buffer's remaining byte count, so the declared stream length matches
		// what is streamed. For example, 100 remaining bytes bind as a 100-byte stream.
		int length = value.remaining();
		BufferInputStream dataStream = new BufferInputStream(value);
		stmt.setBinaryStream(index, dataStream, length);
	}

}
