/*
 * Keeps each global order status as its own journal record and puts it back on its message after a
 * restart. During journal replay, recovered parses each record into a status and buffers it in
 * recoveredStatuses; recover runs after replay, offers every buffered status to the message store
 * and then empties the buffer. insert writes only statuses that have a clock and no record yet,
 * and attaches the returned record reference, which the base store's deletes later read through
 * getStoreReference and clear through clearStoreReference.
 */
package jeus.jms.extension.ordering.persistence;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import jeus.jms.extension.ordering.GlobalOrderStatus;
import jeus.jms.extension.ordering.VectorClock;
import jeus.jms.server.store.PersistenceStoreManager;
import jeus.jms.server.store.journal.JournalMessageStatusStore;
import jeus.jms.server.store.journal.JournalMessageStore;
import jeus.jms.server.store.journal.JournalPersistenceStore;
import jeus.jms.server.store.journal.JournalStoreReference;
import jeus.store.StoreException;
import jeus.store.StoreRid;

/**
 * A journal record per global order status (int magic, long message ID, clock). At start each one
 * goes back to its recovered message; one whose message is gone is deleted.
 */
public class JournalGlobalOrderStore extends JournalPersistenceStore<GlobalOrderStatus> implements GlobalOrderStore {
	public static final int MAGIC_NUMBER = 376006419;

	private final JournalMessageStore messageStore;

	private final List<GlobalOrderStatus> recoveredStatuses = new ArrayList<GlobalOrderStatus>();

	public JournalGlobalOrderStore(PersistenceStoreManager storeManager, JournalMessageStore messageStore,
			JournalMessageStatusStore dependentStore) {
		super(storeManager, dependentStore);
		this.messageStore = messageStore;
	}

	@Override
	public int[] getMagicNumbers() {
		return new int[] { MAGIC_NUMBER };
	}

	@Override
	public Class getDataClassForMagicNumber(int magicNumber) {
		// Only one magic number is registered, so every record this store is asked about holds a
		// GlobalOrderStatus.
		return GlobalOrderStatus.class;
	}

	@Override
	public void recovered(StoreRid rid, ByteBuffer buffer) {
		// Skips the magic; the ID follows it, and the clock takes every byte left, so its length
		// is never written.
		buffer.getInt();
		long id = buffer.getLong();
		byte[] clock = new byte[buffer.remaining()];
		buffer.get(clock);
		try {
			// A clock that fails to decode goes to handleException and its status is not buffered.
			recoveredStatuses.add(new GlobalOrderStatus(new JournalStoreReference(this, rid), VectorClock.fromByteArray(clock), id));
		} catch (IOException e) {
			handleException(e);
		}
	}

	@Override
	public void recover() throws Throwable {
		for (GlobalOrderStatus status : recoveredStatuses) {
			if (!messageStore.recoverGlobalOrderStatus(status)) {
				delete(status);
			}
		}
		// Emptying the buffer frees the statuses and makes a second recover call do nothing.
		recoveredStatuses.clear();
	}

	public void insert(List<GlobalOrderStatus> statuses) {
		for (GlobalOrderStatus status : statuses) {
			// A status that already has a record would be written twice; one without a clock has
			// nothing to write.
			if (status.getStoreReference() != null || status.getClock() == null) {
				continue;
			}
			byte[] clock = status.getClock().toByteArray();
			// 12 is 4 bytes of magic plus 8 of ID; a 20-byte clock makes a 32-byte record, and
			// flip sets position 0 and limit 32 so the whole record is written.
			ByteBuffer record = ByteBuffer.allocate(12 + clock.length);
			record.putInt(MAGIC_NUMBER).putLong(status.getId()).put(clock).flip();
			try {
				StoreRid rid = journalConnection.insert(true, true, new ByteBuffer[] { record });
				// When insert throws, the reference stays null, so a later insert call writes this
				// status again.
				status.setStoreReference(new JournalStoreReference(this, rid));
			} catch (StoreException e) {
				handleException(e);
			}
		}
	}

	public void delete(List<GlobalOrderStatus> statuses) {
		for (GlobalOrderStatus status : statuses) {
			delete(status);
		}
	}

	@Override
	protected JournalStoreReference getStoreReference(GlobalOrderStatus status) {
		return (JournalStoreReference) status.getStoreReference();
	}

	@Override
	protected void clearStoreReference(GlobalOrderStatus status) {
		status.setStoreReference(null);
	}

	@Override
	protected String getBatchDeleteName() {
		return "BATCH_GLOBAL_ORDER_STATUS_DELETE";
	}
}
