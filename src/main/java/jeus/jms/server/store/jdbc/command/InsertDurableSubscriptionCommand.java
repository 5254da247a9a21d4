/*
 * Writes one durable subscription row from a TopicDurableSubscription, binding twelve fields in
 * the column order of the insert. Values are read from the subscription when parameters are built,
 * not at construction. RecoverDurableSubscriptionsCommand reads the same columns back and hands
 * them to the store.
 */
package jeus.jms.server.store.jdbc.command;

import jeus.jms.server.manager.TopicDurableSubscription;
import jeus.jms.server.store.jdbc.DatabaseCommandParameter;
import jeus.jms.server.store.jdbc.IntegerUpdateCommand;
import jeus.jms.server.store.jdbc.JdbcDurableSubscriptionStore;
import jeus.jms.server.store.jdbc.parameter.LongParameter;
import jeus.jms.server.store.jdbc.parameter.ShortParameter;
import jeus.jms.server.store.jdbc.parameter.StringParameter;

public class InsertDurableSubscriptionCommand extends IntegerUpdateCommand<JdbcDurableSubscriptionStore> {
	private final TopicDurableSubscription subscription;

	public InsertDurableSubscriptionCommand(JdbcDurableSubscriptionStore store, TopicDurableSubscription subscription) {
		super(store);
		this.subscription = subscription;
	}

	@Override
	public String getName() {
		return "INSERT_DURABLE_SUBSCRIPTION";
	}

	@Override
	public String getQuery() {
		// Unlike InsertDestinationCommand, the key comes first here; the parameter array must list
		// values in exactly this column order.
		return "INSERT INTO " + store.getTableName() + " (" + DS_ID + ", " + DS_DEST_ID + ", " + DS_CLIENT_ID + ", "
				+ DS_NAME + ", " + DS_SELECTOR + ", " + DS_NO_LOCAL + ", " + DS_VALID + ", " + DS_LEAST_VALID_ID + ", "
				+ DS_SORT + ", " + DS_ASCENDING + ", " + DS_SORT_KEY + ", " + DS_SORT_TYPE
				+ ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
	}

	@Override
	public DatabaseCommandParameter[] getParameters() {
		// Booleans go in as shorts, 1 or 0, which the recover command reads back as true for any
		// nonzero value. DS_DEST_ID is the ID of the destination behind the subscription's
		// destination manager. The selector, sort key and sort type fill the columns that allow
		// NULL.
		return new DatabaseCommandParameter[] {
				new LongParameter(DS_ID, subscription.getId()),
				new LongParameter(DS_DEST_ID, subscription.getDestinationManager().getDestination().getId()),
				new StringParameter(DS_CLIENT_ID, subscription.getClientID()),
				new StringParameter(DS_NAME, subscription.getDurableName()),
				new StringParameter(DS_SELECTOR, subscription.getSelector()),
				new ShortParameter(DS_NO_LOCAL, (short) (subscription.isNolocal() ? 1 : 0)),
				new ShortParameter(DS_VALID, (short) (subscription.isValid() ? 1 : 0)),
				new LongParameter(DS_LEAST_VALID_ID, subscription.getLeastValidID()),
				new ShortParameter(DS_SORT, (short) (subscription.needSort() ? 1 : 0)),
				new ShortParameter(DS_ASCENDING, (short) (subscription.isAscending() ? 1 : 0)),
				new StringParameter(DS_SORT_KEY, subscription.getKey()),
				new StringParameter(DS_SORT_TYPE, subscription.getType()) };
	}
}
