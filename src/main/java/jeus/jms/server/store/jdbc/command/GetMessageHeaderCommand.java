/*
 * Loads one stored message header by id. The id is bound to the single placeholder in the query,
 * and handleResult reads the stored header length and the binary header column into a Buffer.
 */
package jeus.jms.server.store.jdbc.command;

import java.sql.ResultSet;

import jeus.io.buffer.Buffer;
import jeus.jms.server.store.jdbc.DatabaseCommandParameter;
import jeus.jms.server.store.jdbc.JdbcMessageStore;
import jeus.jms.server.store.jdbc.SelectCommand;
import jeus.jms.server.store.jdbc.parameter.LongParameter;

public class GetMessageHeaderCommand extends SelectCommand<Buffer, JdbcMessageStore> {
	private final long id;

	public GetMessageHeaderCommand(JdbcMessageStore store, long id) {
		super(store);
		this.id = id;
	}

	@Override
	protected Buffer handleResult(ResultSet rs) throws Throwable {
		if (rs.next()) {
			// The stored length is passed with the column name to the platform's binary reader, so
			// the header column alone is not the source of its size.
			int length = rs.getInt("MG_HEADER_LENGTH");
			return Buffer.wrap(
					store.getDatabasePlatform().getBinaryData(rs, "MG_HEADER", length));
		}
		// Null when no row has this id; if several rows match, only the first is read.
		return null;
	}

	@Override
	public String getName() {
		return "GET_MESSAGE_HEADER";
	}

	@Override
	public String getQuery() {
		return new StringBuilder()
				.append("SELECT ")
				.append("MG_HEADER_LENGTH")
				.append(", ")
				.append("MG_HEADER")
				.append(" FROM ")
				.append(store.getTableName())
				.append(" WHERE ")
				.append("MG_ID")
				.append("=?")
				.toString();
	}

	@Override
	public DatabaseCommandParameter[] getParameters() {
		// One parameter, matching the single "?" in the query.
		return new DatabaseCommandParameter[] {
				new LongParameter("MG_ID", id)
		};
	}

}
