/*
 * Builds the CREATE TABLE statement for the table linking stored messages to durable
 * subscriptions, one status per row.
 */
package jeus.jms.server.store.jdbc.command;

import jeus.jms.server.store.jdbc.JdbcPersistenceStore;

/**
 * One row per message and durable subscription, holding that subscription's status of the message.
 */
public class CreateSubscriptionMessageTableCommand extends CreateTableCommand {

	public CreateSubscriptionMessageTableCommand(JdbcPersistenceStore store) {
		super(store);
	}

	@Override
	public String getName() {
		return "CREATE_SUBSCRIPTION_MESSAGE_TABLE";
	}

	@Override
	public String getQuery() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("CREATE TABLE ").append(store.getTableName()).append("(");
		addColumn(buffer, SM_MG_ID, Long.class, true);
		addColumn(buffer, SM_DS_ID, Long.class, true);
		addColumn(buffer, SM_STATUS, Short.class, true);
		// The key is the pair of message ID and subscription ID, so a message has at most one
		// status row per subscription, and DeleteSubscriptionMessageCommand addresses one row by
		// both IDs.
		buffer.append("PRIMARY KEY (").append(SM_MG_ID).append(", ").append(SM_DS_ID).append("))");
		return buffer.toString();
	}
}
