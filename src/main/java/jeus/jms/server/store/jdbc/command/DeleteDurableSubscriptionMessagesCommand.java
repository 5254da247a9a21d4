/*
 * Clears all of one message's rows in the subscription message table, whatever subscription they
 * belong to.
 */
package jeus.jms.server.store.jdbc.command;

import jeus.jms.server.message.ServerMessage;
import jeus.jms.server.store.jdbc.DatabaseCommandParameter;
import jeus.jms.server.store.jdbc.IntegerUpdateCommand;
import jeus.jms.server.store.jdbc.JdbcMessageStore;
import jeus.jms.server.store.jdbc.parameter.LongParameter;

/**
 * Deletes every durable subscription status of a message.
 */
public class DeleteDurableSubscriptionMessagesCommand extends IntegerUpdateCommand<JdbcMessageStore> {
	private final long id;

	public DeleteDurableSubscriptionMessagesCommand(JdbcMessageStore store, ServerMessage message) {
		super(store);
		// Only the message ID is kept, read when the command is built.
		this.id = message.getId();
	}

	@Override
	public String getName() {
		return "DELETE_DURABLE_SUBSCRIPTION_MESSAGES";
	}

	@Override
	public String getQuery() {
		// The table name comes from the store manager because this store's own table is the
		// message table; matching only SM_MG_ID removes the rows of every subscription at once,
		// unlike DeleteSubscriptionMessageCommand.
		return "DELETE FROM " + store.getStoreManager().getSubscriptionMessageTableName() + " WHERE " + SM_MG_ID + "=?";
	}

	@Override
	public DatabaseCommandParameter[] getParameters() {
		return new DatabaseCommandParameter[] { new LongParameter(SM_MG_ID, id) };
	}
}
