/*
 * Sets the sub-status column of one message row, keyed by message ID. This is the column
 * RecoverMessagesCommand ORs into the main status, so a queue subscription status lives in the
 * message table itself. One constructor takes the ID and the current value from a
 * QueueSubscriptionStatus.
 */
package jeus.jms.server.store.jdbc.command;

import jeus.jms.server.manager.QueueSubscriptionStatus;
import jeus.jms.server.store.jdbc.DatabaseCommandParameter;
import jeus.jms.server.store.jdbc.IntegerUpdateCommand;
import jeus.jms.server.store.jdbc.JdbcMessageStore;
import jeus.jms.server.store.jdbc.parameter.LongParameter;
import jeus.jms.server.store.jdbc.parameter.ShortParameter;

/**
 * Writes a queue subscription status into its message's row; 0 clears it.
 */
public class UpdateQueueSubscriptionMessageCommand extends IntegerUpdateCommand<JdbcMessageStore> {
	private final long id;
	private final short status;

	public UpdateQueueSubscriptionMessageCommand(JdbcMessageStore store, QueueSubscriptionStatus status) {
		// The status object's ID and current value are copied here, so later changes to that
		// object are not written by this command.
		this(store, status.getMessageId(), status.getCurrent());
	}

	public UpdateQueueSubscriptionMessageCommand(JdbcMessageStore store, long id, short status) {
		super(store);
		this.id = id;
		this.status = status;
	}

	@Override
	public String getName() {
		return "UPDATE_QUEUE_SUBSCRIPTION_STATUS";
	}

	@Override
	public String getQuery() {
		return "UPDATE " + store.getTableName() + " SET " + MG_SUB_STATUS + "=? WHERE " + MG_ID + "=?";
	}

	@Override
	public DatabaseCommandParameter[] getParameters() {
		// The sub-status for SET comes first, then the ID for WHERE, matching the query.
		return new DatabaseCommandParameter[] { new ShortParameter(MG_SUB_STATUS, status), new LongParameter(MG_ID, id) };
	}
}
