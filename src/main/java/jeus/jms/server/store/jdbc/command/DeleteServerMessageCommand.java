/*
 * Deletes one message row by its ID; BatchDeleteServerMessagesCommand and
 * BatchLazyDeleteServerMessagesCommand take this command as their element type.
 */
package jeus.jms.server.store.jdbc.command;

import jeus.jms.server.message.ServerMessage;
import jeus.jms.server.store.jdbc.DatabaseCommandParameter;
import jeus.jms.server.store.jdbc.IntegerUpdateCommand;
import jeus.jms.server.store.jdbc.JdbcMessageStore;
import jeus.jms.server.store.jdbc.parameter.LongParameter;

public class DeleteServerMessageCommand extends IntegerUpdateCommand<JdbcMessageStore> {
	private final long id;

	public DeleteServerMessageCommand(JdbcMessageStore store, ServerMessage message) {
		super(store);
		this.id = message.getId();
	}

	@Override
	public String getName() {
		return "DELETE_SERVER_MESSAGE";
	}

	@Override
	public String getQuery() {
		// Only the message table row is removed; status rows keyed by the same message ID are
		// deleted by DeleteDurableSubscriptionMessagesCommand.
		return "DELETE FROM " + store.getTableName() + " WHERE " + MG_ID + "=?";
	}

	@Override
	public DatabaseCommandParameter[] getParameters() {
		return new DatabaseCommandParameter[] { new LongParameter(MG_ID, id) };
	}
}
