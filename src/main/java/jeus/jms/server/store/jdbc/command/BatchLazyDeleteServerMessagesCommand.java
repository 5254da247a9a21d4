package jeus.jms.server.store.jdbc.command;

import jeus.jms.server.store.LazyDeleteWork;
import jeus.jms.server.store.jdbc.JdbcMessageStore;
import jeus.jms.server.store.jdbc.OrBatchUpdateCommand;

/**
 * Message deletes nobody waits for, run on the delete queue.
 */
public class BatchLazyDeleteServerMessagesCommand extends OrBatchUpdateCommand<DeleteServerMessageCommand, JdbcMessageStore>
		implements LazyDeleteWork {

	public BatchLazyDeleteServerMessagesCommand(JdbcMessageStore store) {
		super("BATCH_LAZY_DELETE_SERVER_MESSAGES", store);
	}
}
