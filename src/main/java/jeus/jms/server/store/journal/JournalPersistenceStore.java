package jeus.jms.server.store.journal;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import jeus.jms.common.util.log.JeusMessage_JMS5;
import jeus.jms.common.util.log.LogUtils;
import jeus.jms.server.store.BasePersistenceStore;
import jeus.jms.server.store.LazyDeleteWork;
import jeus.jms.server.store.PersistenceStore;
import jeus.jms.server.store.PersistenceStoreData;
import jeus.jms.server.store.PersistenceStoreManager;
import jeus.store.StoreConnection;
import jeus.store.StoreException;
import jeus.store.StoreRid;
import jeus.util.logging.JeusLogger;

/**
 * A store part kept as records in the broker's journal. Each record starts with a magic number
 * that tells the manager which part it belongs to; the journal hands every record to its part
 * when it starts, before the parts start, so recover() has nothing left to read. T is what the
 * part writes; by default its store reference is read and cleared through PersistenceStoreData.
 * A delete nobody waits for joins a batch run on the delete queue.
 */
public abstract class JournalPersistenceStore<T> extends BasePersistenceStore {
	private static final JeusLogger logger = LogUtils.getLogger(JournalPersistenceStore.class);

	protected final StoreConnection journalConnection;

	private final Object lazyDeleteLock = new Object();

	private BatchDelete pendingLazyDelete;

	protected JournalPersistenceStore(PersistenceStoreManager storeManager, PersistenceStore dependentStore) {
		super(storeManager, dependentStore);
		this.journalConnection = storeManager.getJournalConnection();
	}

	public StoreConnection getJournalConnection() {
		return journalConnection;
	}

	public abstract int[] getMagicNumbers();

	public abstract Class getDataClassForMagicNumber(int magicNumber);

	public abstract void recovered(StoreRid rid, ByteBuffer buffer);

	protected abstract String getBatchDeleteName();

	@Override
	public void recover() throws Throwable {
	}

	protected JournalStoreReference getStoreReference(T data) {
		return (JournalStoreReference) ((PersistenceStoreData) data).getStoreReference();
	}

	protected void clearStoreReference(T data) {
		((PersistenceStoreData) data).setStoreReference(null);
	}

	public boolean delete(T data) {
		return delete(true, data);
	}

	/**
	 * False when the data has no record.
	 */
	public boolean delete(boolean sync, T data) {
		JournalStoreReference reference = getStoreReference(data);
		if (reference == null) {
			return false;
		}
		if (LogUtils.isLoggable(logger, JeusMessage_JMS5._7541_LEVEL)) {
			LogUtils.log(logger, JeusMessage_JMS5._7541_LEVEL, JeusMessage_JMS5._7541, data);
		}
		clearStoreReference(data);
		if (!sync) {
			lazyDelete(reference.getId());
			return true;
		}
		try {
			journalConnection.delete(reference.getId());
			return true;
		} catch (StoreException e) {
			if (LogUtils.isLoggable(logger, JeusMessage_JMS5._7542_LEVEL)) {
				LogUtils.log(logger, JeusMessage_JMS5._7542_LEVEL, JeusMessage_JMS5._7542, reference, e);
			}
			handleException(e);
			return false;
		}
	}

	private void lazyDelete(StoreRid rid) {
		BatchDelete toBeExecuted = null;
		synchronized (lazyDeleteLock) {
			if (pendingLazyDelete == null || !pendingLazyDelete.add(rid)) {
				pendingLazyDelete = new BatchDelete();
				pendingLazyDelete.add(rid);
				toBeExecuted = pendingLazyDelete;
			}
		}
		if (toBeExecuted != null) {
			storeManager.getDeleteQueue().startExecution(toBeExecuted);
		}
	}

	/**
	 * Takes rids until it runs.
	 */
	private class BatchDelete implements LazyDeleteWork {
		private final List<StoreRid> rids = new ArrayList<StoreRid>();

		private boolean closed;

		synchronized boolean add(StoreRid rid) {
			if (closed) {
				return false;
			}
			rids.add(rid);
			return true;
		}

		public void run() {
			StoreRid[] toDelete;
			synchronized (this) {
				closed = true;
				toDelete = rids.toArray(new StoreRid[rids.size()]);
			}
			try {
				journalConnection.batchDelete(toDelete);
			} catch (StoreException e) {
				if (LogUtils.isLoggable(logger, JeusMessage_JMS5._7542_LEVEL)) {
					LogUtils.log(logger, JeusMessage_JMS5._7542_LEVEL, JeusMessage_JMS5._7542, this, e);
				}
			}
		}

		@Override
		public synchronized String toString() {
			return getBatchDeleteName() + rids;
		}
	}
}
