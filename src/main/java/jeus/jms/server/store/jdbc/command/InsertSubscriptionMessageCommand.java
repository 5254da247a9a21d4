/*
 * Writes one status row for a message and a durable subscription, the key pair
 * DeleteSubscriptionMessageCommand removes.
 */
package jeus.jms.server.store.jdbc.command;

import jeus.jms.server.store.jdbc.DatabaseCommandParameter;
import jeus.jms.server.store.jdbc.IntegerUpdateCommand;
import jeus.jms.server.store.jdbc.JdbcDurableSubscriptionMessageStore;
import jeus.jms.server.store.jdbc.parameter.LongParameter;
import jeus.jms.server.store.jdbc.parameter.ShortParameter;

public class InsertSubscriptionMessageCommand extends IntegerUpdateCommand<JdbcDurableSubscriptionMessageStore> {
	protected final long messageId;
	protected final long subscriptionId;
	/**
	 * The fields are protected and final, so subclasses can read the same values when binding.
	 */
	protected final short status;

	public InsertSubscriptionMessageCommand(JdbcDurableSubscriptionMessageStore store, long messageId, long subscriptionId,
			short status) {
		super(store);
		this.messageId = messageId;
		this.subscriptionId = subscriptionId;
		this.status = status;
	}

	@Override
	public String getName() {
		return "INSERT_SUBSCRIPTION_MESSAGE";
	}

	@Override
	public String getQuery() {
		// The column list starts with SM_STATUS to match the parameter order; because the message
		// and subscription IDs form the table's key, inserting the same pair again fails.
		return "INSERT INTO " + store.getTableName() + " (" + SM_STATUS + ", " + SM_MG_ID + ", " + SM_DS_ID
				+ ") VALUES (?, ?, ?)";
	}

	/**
	 * The status comes first, so an update can bind the same parameters.
	 */
	@Override
	public DatabaseCommandParameter[] getParameters() {
		return new DatabaseCommandParameter[] { new ShortParameter(SM_STATUS, status),
				new LongParameter(SM_MG_ID, messageId), new LongParameter(SM_DS_ID, subscriptionId) };
	}
}
