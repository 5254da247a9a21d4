/*
 * Handles subscription status records in three stages. At journal start, recovered parses each
 * record into the raw list. recover then rebuilds status objects, joins them to messages through
 * the message store, and files each one under an XA consumption key or as garbage. The transaction
 * store may then claim delivered entries through recoverXAConsumption. resolveInternal disposes of
 * what is left and deletes the garbage. During normal running, every insert and update variant
 * ends in update(message, next), which writes to the journal directly or defers the write to the
 * current XA participant's synchronization.
 */
package jeus.jms.server.store.journal;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.jms.JMSException;

import jeus.jms.common.util.log.JeusMessage_JMS5;
import jeus.jms.common.util.log.LogUtils;
import jeus.jms.server.manager.QueueSubscriptionManager;
import jeus.jms.server.manager.QueueSubscriptionStatus;
import jeus.jms.server.manager.SubscriptionStatus;
import jeus.jms.server.manager.SubscriptionUtil;
import jeus.jms.server.manager.TopicDurableSubscriptionManager;
import jeus.jms.server.manager.TopicDurableSubscriptionStatus;
import jeus.jms.server.message.SubscriptionMessage;
import jeus.jms.server.store.DurableSubscriptionMessageStore;
import jeus.jms.server.store.PersistenceStore;
import jeus.jms.server.store.PersistenceStoreManager;
import jeus.jms.server.store.QueueSubscriptionMessageStore;
import jeus.jms.server.xa.XAParticipant;
import jeus.jms.server.xa.XAQueueConsumption;
import jeus.jms.server.xa.XAQueueConsumptionKey;
import jeus.jms.server.xa.XATopicDurableConsumptionKey;
import jeus.jms.server.xa.XATopicDurableSubscription;
import jeus.store.DataUnit;
import jeus.store.DeleteUnit;
import jeus.store.InsertUnit;
import jeus.store.StoreException;
import jeus.store.StoreRid;
import jeus.util.logging.JeusLogger;

/**
 * Queue and durable subscription statuses of stored messages, a journal record each (int magic,
 * byte kind 1 queue / 2 durable, long message ID, long durable subscription ID, short status). A
 * new status replaces the record atomically; done (6) deletes it. At start each record is joined to
 * its recovered message. Delivered ones (5) wait for the transaction store to claim them as
 * prepared XA consumptions; on resolution the other queue records go (their messages are
 * recovered as usual) and durable ones go back to their subscriptions, or are deleted when done.
 */
public class JournalSubscriptionMessageStore extends JournalPersistenceStore<SubscriptionStatus> implements
		QueueSubscriptionMessageStore, DurableSubscriptionMessageStore {
	private static final JeusLogger logger = LogUtils.getLogger(JournalSubscriptionMessageStore.class);

	/**
	 * One higher than JournalMessageStatusStore's number, so the two kinds of record are routed
	 * apart.
	 */
	public static final int MAGIC_NUMBER = 376006418;

	private static final byte QUEUE = 1;

	private static final byte DURABLE = 2;

	private final JournalMessageStore messageStore;

	/**
	 * Each entry holds reference, kind byte, message ID, subscription ID and status, in that
	 * order. recovered fills the list and recover empties it.
	 */
	private final List<Object[]> records = new ArrayList<Object[]>();

	/**
	 * Keyed by XA consumption key for lookup from recoverXAConsumption. The LinkedHashMap keeps
	 * the order of recovery for resolveInternal.
	 */
	private final Map<Object, SubscriptionMessage> recovered = new LinkedHashMap<Object, SubscriptionMessage>();

	/**
	 * References whose status or message could not be rebuilt. They are deleted at the end of
	 * resolveInternal.
	 */
	private final List<JournalStoreReference> garbage = new ArrayList<JournalStoreReference>();

	public JournalSubscriptionMessageStore(PersistenceStoreManager storeManager, JournalMessageStore messageStore) {
		super(storeManager, messageStore);
		this.messageStore = messageStore;
	}

	@Override
	public int[] getMagicNumbers() {
		return new int[] { MAGIC_NUMBER };
	}

	@Override
	public Class getDataClassForMagicNumber(int magicNumber) {
		return SubscriptionStatus.class;
	}

	@Override
	public void recovered(StoreRid rid, ByteBuffer buffer) {
		// Skips the magic number, which has already routed the record here.
		buffer.getInt();
		// Java evaluates the arguments left to right, so the reads follow the record layout: byte,
		// long, long, short, which with the magic number makes 23 bytes.
		records.add(new Object[] { new JournalStoreReference(this, rid), buffer.get(), buffer.getLong(), buffer.getLong(),
				buffer.getShort() });
	}

	@Override
	public void recover() throws Throwable {
		for (Object[] record : records) {
			JournalStoreReference reference = (JournalStoreReference) record[0];
			// These unboxing casts rely on the boxed types the buffer reads produced: Byte, Long,
			// Long, Short.
			long messageId = (Long) record[2];
			long subscriptionId = (Long) record[3];
			short current = (Short) record[4];
			SubscriptionStatus status = null;
			Object key;
			// Any kind other than QUEUE is handled as durable.
			if ((Byte) record[1] == QUEUE) {
				// A queue status does not use the subscription ID field, which update writes as 0.
				status = new QueueSubscriptionStatus(messageId, current, reference);
				key = new XAQueueConsumptionKey(messageId);
			} else {
				try {
					// The manager is found by the stored subscription ID. A JMSException leaves
					// status null, so the record becomes garbage.
					TopicDurableSubscriptionManager manager = (TopicDurableSubscriptionManager) SubscriptionUtil
							.getSubscriptionManager(subscriptionId);
					// The least valid ID comes from the subscription as it is now, not from the
					// record.
					status = new TopicDurableSubscriptionStatus(messageId, subscriptionId, manager.getSubscription()
							.getLeastValidID());
					status.setCurrent(current);
					status.setStoreReference(reference);
				} catch (JMSException e) {
					// the subscription is gone
				}
				// The key is built even when status is null; it is not stored in that case,
				// because the message is then null.
				key = new XATopicDurableConsumptionKey(messageId, subscriptionId);
			}
			// If there is no status, or the message store returns no message for it, the record's
			// reference goes to garbage.
			SubscriptionMessage message = (status == null) ? null : messageStore.recoverSubscriptionMessage(status);
			if (message == null) {
				garbage.add(reference);
			} else {
				if (LogUtils.isLoggable(logger, JeusMessage_JMS5._7631_LEVEL)) {
					LogUtils.log(logger, JeusMessage_JMS5._7631_LEVEL, JeusMessage_JMS5._7631, status);
				}
				recovered.put(key, message);
			}
		}
		// After this loop each record is either in recovered or in garbage.
		records.clear();
	}

	/**
	 * Only a message still at status 5 is claimed. Removing it keeps resolveInternal from handling
	 * it again. For an unknown key or any other status, the result is null and the entry stays.
	 */
	public XAQueueConsumption recoverXAConsumption(XAQueueConsumptionKey key) {
		if (LogUtils.isLoggable(logger, JeusMessage_JMS5._7637_LEVEL)) {
			LogUtils.log(logger, JeusMessage_JMS5._7637_LEVEL, JeusMessage_JMS5._7637, key);
		}
		SubscriptionMessage message = recovered.get(key);
		if (message != null && message.isStatus((short) 5)) {
			recovered.remove(key);
			QueueSubscriptionManager manager = (QueueSubscriptionManager) message.getSubscriptionManager();
			manager.recoverAsDelivered(true, message);
			return new XAQueueConsumption(manager, message);
		}
		return null;
	}

	/**
	 * Works like the queue overload, but for a durable key built from message ID and subscription
	 * ID.
	 */
	public XATopicDurableSubscription recoverXAConsumption(XATopicDurableConsumptionKey key) {
		if (LogUtils.isLoggable(logger, JeusMessage_JMS5._7638_LEVEL)) {
			LogUtils.log(logger, JeusMessage_JMS5._7638_LEVEL, JeusMessage_JMS5._7638, key);
		}
		SubscriptionMessage message = recovered.get(key);
		if (message != null && message.isStatus((short) 5)) {
			recovered.remove(key);
			TopicDurableSubscriptionManager manager = (TopicDurableSubscriptionManager) message.getSubscriptionManager();
			manager.recoverAsDelivered(true, message);
			return new XATopicDurableSubscription(manager, message);
		}
		return null;
	}

	@Override
	protected void resolveInternal() throws Throwable {
		if (LogUtils.isLoggable(logger, JeusMessage_JMS5._7633_LEVEL)) {
			LogUtils.log(logger, JeusMessage_JMS5._7633_LEVEL, JeusMessage_JMS5._7633);
		}
		// Only entries not claimed by the transaction store remain here.
		for (Map.Entry<Object, SubscriptionMessage> entry : recovered.entrySet()) {
			SubscriptionMessage message = entry.getValue();
			short status = message.getSubscriptionStatus().getCurrent();
			// Queue records are deleted whatever their status, including a delivered one that was
			// never claimed.
			if (entry.getKey() instanceof XAQueueConsumptionKey) {
				if (LogUtils.isLoggable(logger, JeusMessage_JMS5._7634_LEVEL)) {
					LogUtils.log(logger, JeusMessage_JMS5._7634_LEVEL, JeusMessage_JMS5._7634, message.getSubscriptionStatus());
				}
				delete(message.getSubscriptionStatus());
				continue;
			}
			TopicDurableSubscriptionManager manager = (TopicDurableSubscriptionManager) message.getSubscriptionManager();
			// Statuses 1 and 4 both go back as arrived; 2 goes back as received and 3 as
			// transmitted.
			if (status == 1 || status == 4) {
				if (LogUtils.isLoggable(logger, JeusMessage_JMS5._7635_LEVEL)) {
					LogUtils.log(logger, JeusMessage_JMS5._7635_LEVEL, JeusMessage_JMS5._7635, message.getSubscriptionStatus());
				}
				manager.recoverAsArrived(message);
			} else if (status == 2) {
				manager.recoverAsReceived(message);
			} else if (status == 3) {
				manager.recoverAsTransmitted(message);
			} else {
				if (LogUtils.isLoggable(logger, JeusMessage_JMS5._7636_LEVEL)) {
					LogUtils.log(logger, JeusMessage_JMS5._7636_LEVEL, JeusMessage_JMS5._7636, message.getSubscriptionStatus());
				}
				// Any other status, such as an unclaimed 5, deletes the record.
				delete(message.getSubscriptionStatus());
			}
		}
		// The map is cleared before the garbage loop runs. Each garbage delete's StoreException is
		// passed to handleException.
		recovered.clear();
		for (JournalStoreReference reference : garbage) {
			try {
				journalConnection.delete(reference.getId());
			} catch (StoreException e) {
				handleException(e);
			}
		}
		garbage.clear();
	}

	/**
	 * Every insert variant ignores sync and calls update. The variants without next write the
	 * status's current value.
	 */
	public void insert(SubscriptionMessage message) {
		update(message, message.getSubscriptionStatus().getCurrent());
	}

	public void insert(boolean sync, SubscriptionMessage message) {
		update(message, message.getSubscriptionStatus().getCurrent());
	}

	public void insert(SubscriptionMessage[] messages) {
		for (SubscriptionMessage message : messages) {
			insert(message);
		}
	}

	public void insert(SubscriptionMessage message, short next) {
		update(message, next);
	}

	public void insert(boolean sync, SubscriptionMessage message, short next) {
		update(message, next);
	}

	/**
	 * The sync flag in these overloads is ignored; the write path is chosen only by whether an XA
	 * participant is present.
	 */
	public void update(SubscriptionMessage message) {
		update(message, message.getSubscriptionStatus().getCurrent());
	}

	public void update(boolean sync, SubscriptionMessage message) {
		update(message, message.getSubscriptionStatus().getCurrent());
	}

	public void update(boolean sync, SubscriptionMessage message, short next) {
		update(message, next);
	}

	public void update(SubscriptionMessage[] messages, short next) {
		for (SubscriptionMessage message : messages) {
			update(message, next);
		}
	}

	/**
	 * Only a stored message's status is kept. Inside an XA phase the write is deferred to the
	 * participant's synchronization.
	 */
	public void update(SubscriptionMessage message, short next) {
		// The done value 6 deletes the record instead of writing it.
		if (next == 6) {
			delete(message);
			return;
		}
		if (message.getStoreReference() == null) {
			return;
		}
		if (LogUtils.isLoggable(logger, JeusMessage_JMS5._7642_LEVEL)) {
			LogUtils.log(logger, JeusMessage_JMS5._7642_LEVEL, JeusMessage_JMS5._7642, message.getSubscriptionStatus(),
					String.valueOf(next));
		}
		SubscriptionStatus status = message.getSubscriptionStatus();
		// Any status that is not a TopicDurableSubscriptionStatus is written with the queue kind
		// and a subscription ID of 0.
		boolean durable = status instanceof TopicDurableSubscriptionStatus;
		// 23 bytes hold 4 for magic, 1 for kind, 8 for message ID, 8 for subscription ID and 2 for
		// status.
		ByteBuffer record = ByteBuffer.allocate(23);
		record.putInt(MAGIC_NUMBER).put(durable ? DURABLE : QUEUE).putLong(status.getMessageId())
				.putLong(durable ? ((TopicDurableSubscriptionStatus) status).getDurableSubscriptionId() : 0L).putShort(next)
				.flip();
		JournalStoreReference old = getStoreReference(status);
		XAParticipant participant = XAParticipant.getCurrentXAParticipant();
		if (participant != null) {
			// The cast requires the participant's synchronization to be a
			// JournalXASynchronization.
			JournalXASynchronization xaSync = (JournalXASynchronization) participant.getXASynchronization();
			// The delete is queued before the insert, the same order the direct batch below uses.
			if (old != null) {
				xaSync.add(new StatusDeleteSyncData(status, old));
			}
			xaSync.add(new StatusInsertSyncData(status, record));
			// The status keeps its old reference until the queued insert's succeed runs.
			return;
		}
		InsertUnit insert = new InsertUnit(new ByteBuffer[] { record });
		try {
			// With no earlier record, the batch contains only the insert.
			journalConnection.batch(old == null ? new DataUnit[] { insert } : new DataUnit[] { new DeleteUnit(old.getId()),
					insert });
			// The new reference is set only after the batch succeeds. On StoreException the old
			// reference stays.
			status.setStoreReference(new JournalStoreReference(this, insert.getRid()));
		} catch (StoreException e) {
			handleException(e);
		}
	}

	/**
	 * The sync flag is ignored.
	 */
	public void delete(boolean sync, SubscriptionMessage message) {
		delete(message);
	}

	/**
	 * If the status has no record, nothing happens. Inside an XA phase the reference stays set
	 * until the queued delete's succeed runs.
	 */
	public void delete(SubscriptionMessage message) {
		SubscriptionStatus status = message.getSubscriptionStatus();
		JournalStoreReference reference = getStoreReference(status);
		if (reference == null) {
			return;
		}
		XAParticipant participant = XAParticipant.getCurrentXAParticipant();
		if (participant != null) {
			((JournalXASynchronization) participant.getXASynchronization()).add(new StatusDeleteSyncData(status, reference));
		} else {
			// The inherited delete is synchronous and clears the reference before deleting from
			// the journal.
			delete(status);
		}
	}

	@Override
	protected JournalStoreReference getStoreReference(SubscriptionStatus status) {
		return (JournalStoreReference) status.getStoreReference();
	}

	@Override
	protected void clearStoreReference(SubscriptionStatus status) {
		status.setStoreReference(null);
	}

	@Override
	protected String getBatchDeleteName() {
		return "BATCH_SUBSCRIPTION_STATUS_DELETE";
	}

	/**
	 * An insert deferred by update; the record buffer was built when update ran.
	 */
	private class StatusInsertSyncData implements DataUnitSyncData {
		private final SubscriptionStatus status;
		private final ByteBuffer record;

		StatusInsertSyncData(SubscriptionStatus status, ByteBuffer record) {
			this.status = status;
			this.record = record;
		}

		public DataUnit getDataUnit() throws IOException {
			return new InsertUnit(new ByteBuffer[] { record });
		}

		/**
		 * Points the status at the record that was just written.
		 */
		public void succeed(StoreRid rid) {
			status.setStoreReference(new JournalStoreReference(JournalSubscriptionMessageStore.this, rid));
		}

		/**
		 * On failure the status reference is left as it was.
		 */
		public void failed(Throwable e) {
		}
	}

	/**
	 * A delete deferred by update or delete, holding the reference that was current when it was
	 * queued.
	 */
	private class StatusDeleteSyncData implements DeleteSyncData {
		private final SubscriptionStatus status;
		private final JournalStoreReference reference;

		StatusDeleteSyncData(SubscriptionStatus status, JournalStoreReference reference) {
			this.status = status;
			this.reference = reference;
		}

		public StoreRid getRid() {
			return reference.getId();
		}

		public PersistenceStore getStore() {
			return JournalSubscriptionMessageStore.this;
		}

		/**
		 * The rid argument is not used; the comparison uses the reference captured at
		 * construction.
		 */
		public void succeed(StoreRid rid) {
			// A replacement written in the same batch sets its own reference right after this.
			if (status.getStoreReference() == reference) {
				status.setStoreReference(null);
			}
		}

		public void failed(Throwable e) {
		}
	}
}
