/*
 * Selects the message ID, durable subscription ID and status from the store's table with no
 * parameters, and passes each triple to the store's recovered method as it is read. Rows with the
 * same message ID arrive together because of the ORDER BY, but the query sets no order among them.
 */
package jeus.jms.server.store.jdbc.command;

import java.sql.ResultSet;

import jeus.jms.server.store.jdbc.DatabaseCommandParameter;
import jeus.jms.server.store.jdbc.JdbcDurableSubscriptionMessageStore;
import jeus.jms.server.store.jdbc.SelectCommand;

/**
 * Hands every subscription status row to the store in message ID order; the result is the number
 * of rows.
 */
public class RecoverSubscriptionMessagesCommand extends SelectCommand<Integer, JdbcDurableSubscriptionMessageStore> {

	public RecoverSubscriptionMessagesCommand(JdbcDurableSubscriptionMessageStore store) {
		super(store);
	}

	@Override
	protected Integer handleResult(ResultSet rs) throws Throwable {
		int count = 0;
		while (rs.next()) {
			// Arguments are passed in the order message ID, subscription ID, status.
			store.recovered(rs.getLong(SM_MG_ID), rs.getLong(SM_DS_ID), rs.getShort(SM_STATUS));
			count++;
		}
		return count;
	}

	@Override
	public String getName() {
		return "RECOVER_SUBSCRIPTION_MESSAGES";
	}

	@Override
	public String getQuery() {
		return "SELECT " + SM_MG_ID + ", " + SM_DS_ID + ", " + SM_STATUS + " FROM " + store.getTableName() + " ORDER BY "
				+ SM_MG_ID;
	}

	@Override
	public DatabaseCommandParameter[] getParameters() {
		return new DatabaseCommandParameter[0];
	}
}
