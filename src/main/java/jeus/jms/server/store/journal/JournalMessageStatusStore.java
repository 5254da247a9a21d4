/*
 * Keeps message statuses in the journal and decides what happens to each one at startup. Records
 * handed over by the journal through recovered are parsed and buffered. resolveInternal then walks
 * the buffer once: it puts messages back into destination managers or passes statuses to the
 * message store, deletes records that match nothing, and empties the buffer. store writes or
 * replaces records. Each status object holds the reference to its current record, which the
 * inherited delete reads and clears.
 */
package jeus.jms.server.store.journal;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import jeus.jms.server.manager.DestinationManager;
import jeus.jms.server.manager.MessageStatus;
import jeus.jms.server.manager.QueueManager;
import jeus.jms.server.message.ServerMessage;
import jeus.jms.server.store.MessageStatusStore;
import jeus.jms.server.store.PersistenceStoreManager;
import jeus.store.DataUnit;
import jeus.store.DeleteUnit;
import jeus.store.InsertUnit;
import jeus.store.StoreException;
import jeus.store.StoreRid;

/**
 * A journal record per message in cluster transit (int magic, long message ID, short status). A
 * new status replaces the record in one atomic batch. On resolution a received (32) message goes
 * back to its destination's received messages and a transmitted (48) one to its queue's
 * transmitted messages, instead of being recovered as usual.
 */
public class JournalMessageStatusStore extends JournalPersistenceStore<MessageStatus> implements MessageStatusStore {
	/**
	 * This value begins each record this part writes and must differ from the magic number of any
	 * other journal part.
	 */
	public static final int MAGIC_NUMBER = 376006417;

	private final JournalMessageStore messageStore;

	/**
	 * Filled by recovered before resolution and emptied by resolveInternal.
	 */
	private final List<MessageStatus> recoveredStatuses = new ArrayList<MessageStatus>();

	public JournalMessageStatusStore(PersistenceStoreManager storeManager, JournalMessageStore messageStore,
			JournalSubscriptionMessageStore dependentStore) {
		super(storeManager, dependentStore);
		this.messageStore = messageStore;
	}

	@Override
	public int[] getMagicNumbers() {
		return new int[] { MAGIC_NUMBER };
	}

	@Override
	public Class getDataClassForMagicNumber(int magicNumber) {
		return MessageStatus.class;
	}

	@Override
	public void recovered(StoreRid rid, ByteBuffer buffer) {
		// Skips the magic number, which has already routed the record here. The layout is 4 + 8 +
		// 2 = 14 bytes.
		buffer.getInt();
		long id = buffer.getLong();
		short current = buffer.getShort();
		recoveredStatuses.add(new MessageStatus(new JournalStoreReference(this, rid), id, current));
	}

	@Override
	protected void resolveInternal() throws Throwable {
		for (MessageStatus status : recoveredStatuses) {
			short current = status.getCurrent();
			if (current == 32 || current == 48) {
				ServerMessage message = messageStore.retrieveServerMessage(status);
				// When no recovered message matches the status, the record is orphaned and
				// deleted.
				if (message == null) {
					delete(status);
					continue;
				}
				message.setStatus(status);
				DestinationManager destinationManager = message.getDestinationManager();
				// Only statuses 32 and 48 reach here. For 48 the destination manager is cast to
				// QueueManager, so such a message must belong to a queue.
				if (current == 32) {
					destinationManager.recoverAsReceived(message);
				} else {
					((QueueManager) destinationManager).recoverAsTransmitted(message);
				}
			} else if (!messageStore.recoverMessageStatus(status)) {
				// Any other status is offered to the message store, and the record is deleted if
				// the store does not take it.
				delete(status);
			}
		}
		// Clearing the list makes a second resolve a no-op and releases the statuses.
		recoveredStatuses.clear();
	}

	public void store(MessageStatus[] statuses) {
		for (MessageStatus status : statuses) {
			// Null entries are skipped, so callers may pass arrays with gaps.
			if (status == null) {
				continue;
			}
			// 14 bytes hold 4 for the magic number, 8 for the ID and 2 for the status. flip resets
			// the position to 0 so the buffer is read from the start.
			ByteBuffer record = ByteBuffer.allocate(14);
			record.putInt(MAGIC_NUMBER).putLong(status.getMessageID()).putShort(status.getCurrent()).flip();
			InsertUnit insert = new InsertUnit(new ByteBuffer[] { record });
			JournalStoreReference old = getStoreReference(status);
			try {
				// With no earlier record, the batch contains only the insert.
				journalConnection.batch(old == null ? new DataUnit[] { insert }
						: new DataUnit[] { new DeleteUnit(old.getId()), insert });
				// The new reference is set only after the batch returns. On StoreException the
				// status keeps its old reference.
				status.setStoreReference(new JournalStoreReference(this, insert.getRid()));
			} catch (StoreException e) {
				handleException(e);
			}
		}
	}

	public void delete(MessageStatus[] statuses) {
		for (MessageStatus status : statuses) {
			if (status != null) {
				// Uses the inherited synchronous delete, which clears the status's reference
				// before deleting from the journal.
				delete(status);
			}
		}
	}

	@Override
	protected JournalStoreReference getStoreReference(MessageStatus status) {
		return (JournalStoreReference) status.getStoreReference();
	}

	@Override
	protected void clearStoreReference(MessageStatus status) {
		status.setStoreReference(null);
	}

	@Override
	protected String getBatchDeleteName() {
		return "BATCH_MESSAGE_STATUS_DELETE";
	}
}
