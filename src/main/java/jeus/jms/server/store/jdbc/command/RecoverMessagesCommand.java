/*
 * Reads each message row in ascending ID order and hands it to the store's recovered callback,
 * counting the rows. The query takes no parameters. For each row, handleResult wraps the header
 * bytes in a stream and refers back to the store by ID instead of loading the body. It merges the
 * two status columns into one value and decodes a vector clock only if the clock column is
 * present.
 */
package jeus.jms.server.store.jdbc.command;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.sql.ResultSet;

import jeus.jms.extension.ordering.VectorClock;
import jeus.jms.server.store.jdbc.DatabaseCommandParameter;
import jeus.jms.server.store.jdbc.JdbcMessageStore;
import jeus.jms.server.store.jdbc.JdbcMessageStoreReference;
import jeus.jms.server.store.jdbc.SelectCommand;

/**
 * Hands every message row to the store in ID order; the result is the number of rows.
 */
public class RecoverMessagesCommand extends SelectCommand<Integer, JdbcMessageStore> {

	public RecoverMessagesCommand(JdbcMessageStore store) {
		super(store);
	}

	@Override
	protected Integer handleResult(ResultSet rs) throws Throwable {
		int count = 0;
		while (rs.next()) {
			long id = rs.getLong(MG_ID);
			// The header read is limited to the stored header length, while the clock read on the
			// next line has no limit.
			byte[] header = dbmsPlatform.getBinaryData(rs, MG_HEADER, rs.getInt(MG_HEADER_LENGTH));
			// A null clock column stays null in the recovered call instead of being decoded.
			byte[] clock = dbmsPlatform.getBinaryData(rs, MG_CLOCK, Integer.MAX_VALUE);
			// The main status and the sub-status written by the queue subscription command are
			// ORed into one short; for example, status 32 with sub-status 5 gives 37.
			short status = (short) (rs.getShort(MG_STATUS) | rs.getShort(MG_SUB_STATUS));
			// The type column is narrowed to a byte, so only its low 8 bits reach the store.
			store.recovered(rs.getLong(MG_DEST_ID), (byte) rs.getShort(MG_TYPE), id,
					new DataInputStream(new ByteArrayInputStream(header)), new JdbcMessageStoreReference(store, id),
					rs.getInt(MG_LENGTH), status, clock == null ? null : VectorClock.fromByteArray(clock));
			count++;
		}
		return count;
	}

	@Override
	public String getName() {
		return "RECOVER_MESSAGES";
	}

	@Override
	public String getQuery() {
		// The select list must name every column that handleResult reads by name.
		return "SELECT " + MG_ID + ", " + MG_DEST_ID + ", " + MG_TYPE + ", " + MG_STATUS + ", " + MG_SUB_STATUS + ", "
				+ MG_HEADER_LENGTH + ", " + MG_HEADER + ", " + MG_LENGTH + ", " + MG_CLOCK + " FROM "
				+ store.getTableName() + " ORDER BY " + MG_ID;
	}

	@Override
	public DatabaseCommandParameter[] getParameters() {
		return new DatabaseCommandParameter[0];
	}
}
