/*
 * Points at one message row of a JDBC message store by message ID, keeping only the store and the
 * ID. getContent asks the store for the content on every call, and toString prints the table name
 * and ID, such as MSG:15.
 */
package jeus.jms.server.store.jdbc;

import jeus.io.buffer.Buffer;
import jeus.jms.server.store.MessageStore;
import jeus.jms.server.store.MessageStoreReference;

/**
 * A message row, found by its message ID.
 */
public class JdbcMessageStoreReference implements MessageStoreReference {
	private final JdbcMessageStore store;
	private final long id;

	public JdbcMessageStoreReference(JdbcMessageStore store, long id) {
		this.store = store;
		this.id = id;
	}

	public long getId() {
		return id;
	}

	public Buffer getContent() {
		return store.getContent(id);
	}

	public MessageStore getStore() {
		return store;
	}

	@Override
	public String toString() {
		return store.getTableName() + ":" + id;
	}
}
