/*
 * A message store that keeps nothing. Inserts do nothing, deletes and completion calls always
 * report success, and content and XA production lookups return null. Recovery has no work to do.
 * Only entry IDs are real, and they are handed out by one shared counter.
 */
package jeus.jms.server.store.anonymous;

import java.util.concurrent.atomic.AtomicLong;

import jeus.io.buffer.Buffer;
import jeus.jms.server.message.ServerMessage;
import jeus.jms.server.store.BasePersistenceStore;
import jeus.jms.server.store.MessageStore;
import jeus.jms.server.store.PersistenceStoreManager;
import jeus.jms.server.xa.XAProduction;
import jeus.jms.server.xa.XAProductionKey;

public class AnonymousMessageStore extends BasePersistenceStore implements MessageStore {
	/**
	 * The seed takes the current milliseconds modulo 100000000000, divides by 100000, adds 1 and
	 * multiplies by 100000, so IDs start on a multiple of 100000. For example, 1234567890123
	 * becomes 34567890123, then 345678, then 345679, then 34567900000.
	 */
	private final AtomicLong entryIDGenerator = new AtomicLong((System.currentTimeMillis() % 100000000000L / 100000L + 1) * 100000L);

	public AnonymousMessageStore(PersistenceStoreManager storeManager) {
		super(storeManager, null);
	}

	@Override
	public void recover() throws Throwable {
	}

	@Override
	public long createUniqueEntryID() {
		// incrementAndGet makes the first ID seed plus 1 (34567900001 in the example above), and
		// concurrent callers never get the same value.
		return entryIDGenerator.incrementAndGet();
	}

	@Override
	public Buffer getContent(Object id) {
		return null;
	}

	@Override
	public void insert(ServerMessage message) {
	}

	@Override
	public void insert(ServerMessage[] messages) {
	}

	@Override
	public void insert(boolean sync, ServerMessage message) {
	}

	@Override
	public boolean delete(ServerMessage message) {
		return true;
	}

	@Override
	public boolean delete(boolean sync, ServerMessage[] messages) {
		return true;
	}

	@Override
	public boolean delete(boolean sync, ServerMessage message) {
		return true;
	}

	@Override
	public boolean completed(ServerMessage message) {
		return true;
	}

	@Override
	public boolean completed(boolean sync, ServerMessage message) {
		return true;
	}
	
	@Override
	public XAProduction recoverXAProduction(XAProductionKey key) {
	    return null;
	}
}
