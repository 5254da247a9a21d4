/*
 * Persists each prepared XA participant as one journal record and replays those records at
 * restart. insert writes a record holding the magic number, the participant id and the caller's
 * bytes, and keeps the returned rid by participant. delete removes that record later. During load,
 * recovered is fed each record: it keeps the payload and the rid by participant id.
 * resolveInternal then passes each payload to TransactionStoreAdaptor.recover and drops the
 * payloads, but keeps the rids so a later delete can still find a recovered record.
 */
package jeus.jms.server.store.journal;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import jeus.jms.common.util.log.JeusMessage_JMS5;
import jeus.jms.common.util.log.LogUtils;
import jeus.jms.extension.ordering.persistence.JournalGlobalOrderStore;
import jeus.jms.server.store.PersistenceStoreManager;
import jeus.jms.server.store.TransactionStore;
import jeus.jms.server.store.TransactionStoreAdaptor;
import jeus.jms.server.xa.XAParticipant;
import jeus.store.StoreException;
import jeus.store.StoreRid;
import jeus.util.logging.JeusLogger;

/**
 * A journal record per prepared participant (int magic, long participant ID, the participant's
 * data). On resolution, which comes first in the journal store chain, each one is rebuilt and
 * handed to the transaction manager.
 */
public class JournalTransactionStore extends JournalPersistenceStore<Object> implements TransactionStore {
	private static final JeusLogger logger = LogUtils.getLogger(JournalTransactionStore.class);

	public static final int MAGIC_NUMBER = 376006420;

	/**
	 * Rids of records written in this run, keyed by participant; insert and delete touch it only
	 * while synchronized on the map itself.
	 */
	private final Map<XAParticipant, StoreRid> records = new HashMap<XAParticipant, StoreRid>();

	/**
	 * Rids of records loaded at startup, keyed by participant id. delete falls back to this map
	 * because a participant rebuilt after restart has no entry in records.
	 */
	private final Map<Long, StoreRid> recoveredRecords = new HashMap<Long, StoreRid>();

	/**
	 * Insertion-ordered, so resolveInternal hands participants back in the order recovered()
	 * received their records.
	 */
	private final Map<Long, byte[]> recovered = new LinkedHashMap<Long, byte[]>();

	public JournalTransactionStore(PersistenceStoreManager storeManager, JournalGlobalOrderStore dependentStore) {
		super(storeManager, dependentStore);
	}

	@Override
	public int[] getMagicNumbers() {
		return new int[] { MAGIC_NUMBER };
	}

	@Override
	public Class getDataClassForMagicNumber(int magicNumber) {
		return XAParticipant.class;
	}

	@Override
	public void recovered(StoreRid rid, ByteBuffer buffer) {
		// Skips the 4-byte magic number; the 8-byte id follows, and the rest is the participant's
		// data, e.g. a 112-byte record leaves 100 data bytes.
		buffer.getInt();
		long id = buffer.getLong();
		byte[] data = new byte[buffer.remaining()];
		buffer.get(data);
		// A second record with the same id replaces the first one's payload and rid.
		recovered.put(id, data);
		recoveredRecords.put(id, rid);
	}

	@Override
	protected void resolveInternal() throws Throwable {
		if (LogUtils.isLoggable(logger, JeusMessage_JMS5._7672_LEVEL)) {
			LogUtils.log(logger, JeusMessage_JMS5._7672_LEVEL, JeusMessage_JMS5._7672);
		}
		for (Map.Entry<Long, byte[]> record : recovered.entrySet()) {
			TransactionStoreAdaptor.recover(storeManager, record.getKey(), record.getValue());
		}
		// Only the payloads are released; recoveredRecords stays so completing a recovered
		// transaction can delete its record.
		recovered.clear();
	}

	public void insert(XAParticipant participant, byte[] data) {
		if (LogUtils.isLoggable(logger, JeusMessage_JMS5._7673_LEVEL)) {
			LogUtils.log(logger, JeusMessage_JMS5._7673_LEVEL, JeusMessage_JMS5._7673, participant);
		}
		// 12 bytes of header, a 4-byte int magic and an 8-byte long id, so 100 bytes of data give
		// a 112-byte buffer.
		ByteBuffer record = ByteBuffer.allocate(12 + data.length);
		// flip sets the limit to the bytes written and the position back to 0, so the journal
		// reads the whole record.
		record.putInt(MAGIC_NUMBER).putLong(participant.getId()).put(data).flip();
		try {
			StoreRid rid = journalConnection.insert(true, true, new ByteBuffer[] { record });
			synchronized (records) {
				records.put(participant, rid);
			}
		} catch (StoreException e) {
			handleException(e);
			// Rethrown unchecked so the caller's prepare fails and rolls the transaction back
			// instead of treating it as recorded.
			throw new IllegalStateException(e);
		}
	}

	public void delete(XAParticipant participant) {
		StoreRid rid;
		synchronized (records) {
			// Looks for a record written in this run first, then for one loaded at startup under
			// the participant's id.
			rid = records.remove(participant);
			if (rid == null) {
				rid = recoveredRecords.remove(participant.getId());
			}
		}
		// With no rid (never inserted, or already deleted) the call does nothing, so deleting
		// twice is harmless.
		if (rid != null) {
			try {
				journalConnection.delete(rid);
			} catch (StoreException e) {
				// A failed delete is only handed to handleException and not rethrown, unlike a
				// failed insert.
				handleException(e);
			}
		}
	}

	@Override
	protected String getBatchDeleteName() {
		return "BATCH_TRANSACTION_DELETE";
	}
}
