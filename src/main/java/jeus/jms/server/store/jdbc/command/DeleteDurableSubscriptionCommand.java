/*
 * Deletes one durable subscription row by its ID. Its status rows in the subscription message
 * table are left alone by this statement; DeleteSubscriptionMessageCommand removes those one pair
 * at a time.
 */
package jeus.jms.server.store.jdbc.command;

import jeus.jms.server.store.jdbc.DatabaseCommandParameter;
import jeus.jms.server.store.jdbc.IntegerUpdateCommand;
import jeus.jms.server.store.jdbc.JdbcDurableSubscriptionStore;
import jeus.jms.server.store.jdbc.parameter.LongParameter;

public class DeleteDurableSubscriptionCommand extends IntegerUpdateCommand<JdbcDurableSubscriptionStore> {
	private final long id;

	public DeleteDurableSubscriptionCommand(JdbcDurableSubscriptionStore store, long id) {
		super(store);
		// The ID is bound to the single DS_ID placeholder; an ID with no row deletes nothing.
		this.id = id;
	}

	@Override
	public String getName() {
		return "DELETE_DURABLE_SUBSCRIPTION";
	}

	@Override
	public String getQuery() {
		return "DELETE FROM " + store.getTableName() + " WHERE " + DS_ID + "=?";
	}

	@Override
	public DatabaseCommandParameter[] getParameters() {
		return new DatabaseCommandParameter[] { new LongParameter(DS_ID, id) };
	}
}
