/*
 * Reads every durable subscription row in ID order and passes each row's fields to the store's
 * recovered method; this command keeps none of them.
 */
package jeus.jms.server.store.jdbc.command;

import java.sql.ResultSet;

import jeus.jms.server.store.jdbc.DatabaseCommandParameter;
import jeus.jms.server.store.jdbc.JdbcDurableSubscriptionStore;
import jeus.jms.server.store.jdbc.SelectCommand;

/**
 * Hands every subscription row to the store; the result is the number of rows.
 */
public class RecoverDurableSubscriptionsCommand extends SelectCommand<Integer, JdbcDurableSubscriptionStore> {

	public RecoverDurableSubscriptionsCommand(JdbcDurableSubscriptionStore store) {
		super(store);
	}

	@Override
	protected Integer handleResult(ResultSet rs) throws Throwable {
		int count = 0;
		while (rs.next()) {
			// Shorts become booleans by comparing with 0, matching the 1 or 0 written by
			// InsertDurableSubscriptionCommand; for SQL NULL in the selector or sort columns,
			// getString returns null.
			store.recovered(rs.getLong(DS_ID), rs.getLong(DS_DEST_ID), rs.getString(DS_CLIENT_ID), rs.getString(DS_NAME),
					rs.getString(DS_SELECTOR), rs.getShort(DS_NO_LOCAL) != 0, rs.getShort(DS_VALID) != 0,
					rs.getLong(DS_LEAST_VALID_ID), rs.getShort(DS_SORT) != 0, rs.getShort(DS_ASCENDING) != 0,
					rs.getString(DS_SORT_KEY), rs.getString(DS_SORT_TYPE));
			count++;
		}
		// The count is of rows passed to the store; an empty table gives 0.
		return count;
	}

	@Override
	public String getName() {
		return "RECOVER_DURABLE_SUBSCRIPTIONS";
	}

	@Override
	public String getQuery() {
		return "SELECT " + DS_ID + ", " + DS_DEST_ID + ", " + DS_CLIENT_ID + ", " + DS_NAME + ", " + DS_SELECTOR + ", "
				+ DS_NO_LOCAL + ", " + DS_VALID + ", " + DS_LEAST_VALID_ID + ", " + DS_SORT + ", " + DS_ASCENDING + ", "
				+ DS_SORT_KEY + ", " + DS_SORT_TYPE + " FROM " + store.getTableName() + " ORDER BY " + DS_ID;
	}

	@Override
	public DatabaseCommandParameter[] getParameters() {
		return new DatabaseCommandParameter[0];
	}
}
