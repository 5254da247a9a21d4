/*
 * Reads one message's stored content by ID, selecting the length together with the bytes so the
 * platform reads exactly that many.
 */
package jeus.jms.server.store.jdbc.command;

import java.sql.ResultSet;
import java.sql.SQLException;

import jeus.jms.server.store.jdbc.DatabaseCommandParameter;
import jeus.jms.server.store.jdbc.JdbcMessageStore;
import jeus.jms.server.store.jdbc.SelectCommand;
import jeus.jms.server.store.jdbc.parameter.LongParameter;

public class GetMessageContentCommand extends SelectCommand<byte[], JdbcMessageStore> {
	private final long id;

	public GetMessageContentCommand(JdbcMessageStore store, long id) {
		super(store);
		this.id = id;
	}

	@Override
	protected byte[] handleResult(ResultSet rs) throws Throwable {
		if (rs.next()) {
			// MG_LENGTH was written at insert as the content buffer's remaining byte count, and is
			// passed to the platform as the number of MG_CONTENT bytes to read.
			int length = rs.getInt(MG_LENGTH);
			return store.getDatabasePlatform().getBinaryData(rs, MG_CONTENT, length);
		}
		// A missing row raises an SQLException instead of giving null or an empty array, so a
		// caller gets either the bytes of a found row or the exception.
		throw new SQLException("no message " + id + " in " + store.getTableName());
	}

	@Override
	public String getName() {
		return "GET_MESSAGE_CONTENT";
	}

	@Override
	public String getQuery() {
		return "SELECT " + MG_LENGTH + ", " + MG_CONTENT + " FROM " + store.getTableName() + " WHERE " + MG_ID + "=?";
	}

	@Override
	public DatabaseCommandParameter[] getParameters() {
		return new DatabaseCommandParameter[] { new LongParameter(MG_ID, id) };
	}
}
