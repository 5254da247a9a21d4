package jeus.jms.server.store.jdbc.command;

import jeus.jms.server.store.jdbc.JdbcPersistenceStore;

/**
 * One row per stored message. MG_STATUS holds the message status while it is in cluster transit,
 * MG_SUB_STATUS the queue subscription status; MG_HEADER is the message header alone, MG_CONTENT
 * the whole stored form, MG_CLOCK the global order clock.
 */
public class CreateMessageTableCommand extends CreateTableCommand {

	public CreateMessageTableCommand(JdbcPersistenceStore store) {
		super(store);
	}

	@Override
	public String getName() {
		return "CREATE_MESSAGE_TABLE";
	}

	@Override
	public String getQuery() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("CREATE TABLE ").append(store.getTableName()).append("(");
		addColumn(buffer, MG_ID, Long.class, true);
		addColumn(buffer, MG_DEST_ID, Long.class, true);
		addColumn(buffer, MG_TYPE, Short.class, true);
		addColumn(buffer, MG_STATUS, Short.class, true);
		addColumn(buffer, MG_SUB_STATUS, Short.class, true);
		addColumn(buffer, MG_HEADER_LENGTH, Integer.class, true);
		addColumn(buffer, MG_HEADER, byte[].class, true);
		addColumn(buffer, MG_LENGTH, Integer.class, true);
		addColumn(buffer, MG_CONTENT, byte[].class, true);
		addColumn(buffer, MG_CLOCK, byte[].class, false);
		buffer.append("PRIMARY KEY (").append(MG_ID).append("))");
		return buffer.toString();
	}
}
