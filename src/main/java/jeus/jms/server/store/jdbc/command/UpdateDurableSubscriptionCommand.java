/*
 * Updates one durable subscription row, keyed by subscription ID. The values are read from the
 * subscription each time getParameters is called, not at construction, so changes made in between
 * are written.
 */
package jeus.jms.server.store.jdbc.command;

import jeus.jms.server.manager.TopicDurableSubscription;
import jeus.jms.server.store.jdbc.DatabaseCommandParameter;
import jeus.jms.server.store.jdbc.IntegerUpdateCommand;
import jeus.jms.server.store.jdbc.JdbcDurableSubscriptionStore;
import jeus.jms.server.store.jdbc.parameter.LongParameter;
import jeus.jms.server.store.jdbc.parameter.ShortParameter;

/**
 * Writes what changes on a stored subscription: its valid flag and its least valid ID.
 */
public class UpdateDurableSubscriptionCommand extends IntegerUpdateCommand<JdbcDurableSubscriptionStore> {
	/**
	 * The command holds the subscription object itself, not a copy of its values.
	 */
	private final TopicDurableSubscription subscription;

	public UpdateDurableSubscriptionCommand(JdbcDurableSubscriptionStore store, TopicDurableSubscription subscription) {
		super(store);
		this.subscription = subscription;
	}

	@Override
	public String getName() {
		return "UPDATE_DURABLE_SUBSCRIPTION";
	}

	@Override
	public String getQuery() {
		return "UPDATE " + store.getTableName() + " SET " + DS_VALID + "=?, " + DS_LEAST_VALID_ID + "=? WHERE " + DS_ID
				+ "=?";
	}

	@Override
	public DatabaseCommandParameter[] getParameters() {
		// Parameters follow the placeholder order: valid, least valid ID, then the ID for the
		// WHERE. The boolean is stored as smallint 1 or 0.
		return new DatabaseCommandParameter[] {
				new ShortParameter(DS_VALID, (short) (subscription.isValid() ? 1 : 0)),
				new LongParameter(DS_LEAST_VALID_ID, subscription.getLeastValidID()),
				new LongParameter(DS_ID, subscription.getId()) };
	}
}
