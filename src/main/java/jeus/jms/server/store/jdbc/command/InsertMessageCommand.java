/*
 * Writes one message row and then points the message at it. getParameters builds the values once,
 * under the object's lock, and caches them, so repeated calls bind the same header bytes and
 * content buffer. executeDone then attaches a JdbcMessageStoreReference built from the store and
 * the message ID.
 */
package jeus.jms.server.store.jdbc.command;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import jeus.io.buffer.Buffer;
import jeus.jms.server.message.ServerMessage;
import jeus.jms.server.store.jdbc.DatabaseCommandParameter;
import jeus.jms.server.store.jdbc.IntegerUpdateCommand;
import jeus.jms.server.store.jdbc.JdbcMessageStore;
import jeus.jms.server.store.jdbc.JdbcMessageStoreReference;
import jeus.jms.server.store.jdbc.parameter.BufferParameter;
import jeus.jms.server.store.jdbc.parameter.BytesParameter;
import jeus.jms.server.store.jdbc.parameter.IntegerParameter;
import jeus.jms.server.store.jdbc.parameter.LongParameter;
import jeus.jms.server.store.jdbc.parameter.ShortParameter;

/**
 * Writes a message row. A message in cluster transit keeps that status (32 received, 48
 * transmitted) in the row, since the status may be written before the row exists. Once the row is
 * written the message refers to it.
 */
public class InsertMessageCommand extends IntegerUpdateCommand<JdbcMessageStore> {
	private final ServerMessage message;
	/**
	 * Null until the first getParameters call, then the cached values; later changes to the
	 * message do not reach the row.
	 */
	private DatabaseCommandParameter[] parameters;

	public InsertMessageCommand(JdbcMessageStore store, ServerMessage message) {
		super(store);
		this.message = message;
	}

	@Override
	public String getName() {
		return "INSERT_MESSAGE";
	}

	@Override
	public String getQuery() {
		return "INSERT INTO " + store.getTableName() + " (" + MG_ID + ", " + MG_DEST_ID + ", " + MG_TYPE + ", "
				+ MG_STATUS + ", " + MG_SUB_STATUS + ", " + MG_HEADER_LENGTH + ", " + MG_HEADER + ", " + MG_LENGTH
				+ ", " + MG_CONTENT + ", " + MG_CLOCK + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
	}

	@Override
	public synchronized DatabaseCommandParameter[] getParameters() {
		// Building once keeps the content the same across calls: BufferParameter is given the
		// buffer object, and a rebuild would call getContentForStore and write the header again.
		if (parameters == null) {
			try {
				ByteArrayOutputStream header = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(header);
				message.writeHeader(out);
				out.flush();
				// MG_LENGTH below is content.remaining(), the bytes from the buffer's position to
				// its limit, which GetMessageContentCommand later reads back.
				Buffer content = message.getContentForStore();
				// Only statuses 32 and 48 are stored as they are; any other current status, say 1,
				// is written as 0.
				short status = message.getStatus().getCurrent();
				// MG_SUB_STATUS starts at 0, and MG_CLOCK is null when the message has no global
				// order clock, the only message column created without NOT NULL.
				parameters = new DatabaseCommandParameter[] {
						new LongParameter(MG_ID, message.getId()),
						new LongParameter(MG_DEST_ID, message.getDestinationManager().getDestination().getId()),
						new ShortParameter(MG_TYPE, message.getMessageType()),
						new ShortParameter(MG_STATUS, status == 32 || status == 48 ? status : 0),
						new ShortParameter(MG_SUB_STATUS, (short) 0),
						new IntegerParameter(MG_HEADER_LENGTH, header.size()),
						new BytesParameter(MG_HEADER, header.toByteArray()),
						new IntegerParameter(MG_LENGTH, content.remaining()),
						new BufferParameter(MG_CONTENT, content),
						new BytesParameter(MG_CLOCK, message.getGlobalOrderClock() == null ? null
								: message.getGlobalOrderClock().toByteArray()) };
			} catch (IOException e) {
				// When writing the header throws, parameters stays null, so the next call tries
				// the whole build again.
				throw new IllegalStateException(e);
			}
		}
		return parameters;
	}

	@Override
	public void executeDone(Integer result) {
		super.executeDone(result);
		// The reference is attached after super.executeDone returns, and it names the row by the
		// same message ID the insert used.
		message.setStoreReference(new JdbcMessageStoreReference(store, message.getId()));
	}
}
