/*
 * Reuses the insert command's fields and parameters for an UPDATE of the status of the row that
 * matches both message ID and subscription ID.
 */
package jeus.jms.server.store.jdbc.command;

import jeus.jms.server.store.jdbc.JdbcDurableSubscriptionMessageStore;

public class UpdateSubscriptionMessageCommand extends InsertSubscriptionMessageCommand {

	public UpdateSubscriptionMessageCommand(JdbcDurableSubscriptionMessageStore store, long messageId, long subscriptionId,
			short status) {
		super(store, messageId, subscriptionId, status);
	}

	@Override
	public String getName() {
		return "UPDATE_SUBSCRIPTION_MESSAGE";
	}

	@Override
	public String getQuery() {
		// The inherited parameters bind by position, so they must come as status, message ID,
		// subscription ID.
		return "UPDATE " + store.getTableName() + " SET " + SM_STATUS + "=? WHERE " + SM_MG_ID + "=? AND " + SM_DS_ID
				+ "=?";
	}
}
