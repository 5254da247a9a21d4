/*
 * Deletes the status row of one message for one durable subscription, addressed by both halves of
 * the subscription message table's composite key.
 */
package jeus.jms.server.store.jdbc.command;

import jeus.jms.server.store.jdbc.DatabaseCommandParameter;
import jeus.jms.server.store.jdbc.IntegerUpdateCommand;
import jeus.jms.server.store.jdbc.JdbcDurableSubscriptionMessageStore;
import jeus.jms.server.store.jdbc.parameter.LongParameter;

public class DeleteSubscriptionMessageCommand extends IntegerUpdateCommand<JdbcDurableSubscriptionMessageStore> {
	private final long messageId;
	private final long subscriptionId;

	public DeleteSubscriptionMessageCommand(JdbcDurableSubscriptionMessageStore store, long messageId, long subscriptionId) {
		super(store);
		this.messageId = messageId;
		this.subscriptionId = subscriptionId;
	}

	@Override
	public String getName() {
		return "DELETE_SUBSCRIPTION_MESSAGE";
	}

	@Override
	public String getQuery() {
		return "DELETE FROM " + store.getTableName() + " WHERE " + SM_MG_ID + "=? AND " + SM_DS_ID + "=?";
	}

	@Override
	public DatabaseCommandParameter[] getParameters() {
		// Parameters follow the placeholder order in the query, message ID first and subscription
		// ID second; swapping them would match a different pair or none.
		return new DatabaseCommandParameter[] { new LongParameter(SM_MG_ID, messageId),
				new LongParameter(SM_DS_ID, subscriptionId) };
	}
}
