/*
 * Stores server messages in a journal and rebuilds them after a restart. Each message is written
 * as a record of a header (magic, message type, id) followed by a copy of its body; reads skip
 * that header, and deletes go by the record's rid. On recovery, records are decoded into an
 * id-ordered map, where status, subscription, global-order and XA lookups attach to them or claim
 * them. resolveInternal then hands the rest to their destinations and empties the map, so those
 * lookups only work between decoding and resolving. Inside an XA participant, inserts and deletes
 * are queued on the transaction's synchronization rather than written to the journal at once.
 */
package jeus.jms.server.store.journal;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicLong;

import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;

import jeus.io.buffer.Buffer;
import jeus.io.impl.nio.util.ByteBufferInputStream;
import jeus.jms.common.BaseLifeCycle;
import jeus.jms.common.util.Utility;
import jeus.jms.common.util.log.JeusMessage_JMS5;
import jeus.jms.common.util.log.LogUtils;
import jeus.jms.extension.ordering.GlobalOrderStatus;
import jeus.jms.server.manager.DestinationManager;
import jeus.jms.server.manager.DestinationUtil;
import jeus.jms.server.manager.MessageStatus;
import jeus.jms.server.manager.QueueSubscriptionStatus;
import jeus.jms.server.manager.SubscriptionStatus;
import jeus.jms.server.manager.SubscriptionUtil;
import jeus.jms.server.manager.TopicDurableSubscriptionManager;
import jeus.jms.server.manager.TopicDurableSubscriptionStatus;
import jeus.jms.server.message.MessageEvent;
import jeus.jms.server.message.ServerMessage;
import jeus.jms.server.message.SubscriptionMessage;
import jeus.jms.server.store.DurableSubscriptionStore;
import jeus.jms.server.store.MessageStore;
import jeus.jms.server.store.PersistenceStore;
import jeus.jms.server.store.PersistenceStoreManager;
import jeus.jms.server.xa.XAParticipant;
import jeus.jms.server.xa.XAProduction;
import jeus.jms.server.xa.XAProductionKey;
import jeus.store.DataUnit;
import jeus.store.InsertUnit;
import jeus.store.StoreException;
import jeus.store.StoreRid;
import jeus.util.logging.JeusLogger;

public class JournalMessageStore extends JournalPersistenceStore<ServerMessage> implements MessageStore<StoreRid> {
	private static final JeusLogger logger = LogUtils.getLogger(JournalMessageStore.class);

	/**
	 * Seeds IDs at the start of the next 100-second window of the clock, counted within the last
	 * 100,000,000,000 ms. For example, a clock of 12,345,678,901,234 ms leaves a remainder of
	 * 45,678,901,234; dividing gives 456,789, plus one is 456,790, and times 100,000 gives a seed
	 * of 45,679,000,000. The first ID handed out is then 45,679,000,001.
	 */
	private final AtomicLong entryIDGenerator = new AtomicLong(((System.currentTimeMillis() % 100000000000L) / 100000L + 1L) * 100000L);

	public JournalMessageStore(PersistenceStoreManager storeManager, DurableSubscriptionStore dependentStore) {
		super(storeManager, dependentStore);
	}

	@Override
	public Class getDataClassForMagicNumber(int magicNumber) {
		if (magicNumber == ServerMessage.MAGIC_NUMBER) {
			return ServerMessage.class;
		}

		return Object.class;
	}

	@Override
	public int[] getMagicNumbers() {
		// regular message magic, dead letter message magic
		return new int[] { ServerMessage.MAGIC_NUMBER, ServerMessage.DEAD_LETTER_MAGIC_NUMBER };
	}

	// recover
	private final Map<Long, ServerMessage> recovered = new TreeMap<Long, ServerMessage>();
	/**
	 * Holds messages whose destination lookup failed but which the destination store does not mark
	 * invalid; resolveInternal deletes them from the journal.
	 */
	private final Set<ServerMessage> deadLetters = new TreeSet<ServerMessage>();
	/**
	 * Holds messages whose destination the destination store marks invalid; resolveInternal only
	 * raises RECOVERY_REMOVED on them and does not delete them.
	 */
	private final Set<ServerMessage> invalidLetters = new TreeSet<ServerMessage>();

	@Override
	public void recovered(StoreRid rid, ByteBuffer buffer) {
		int magicNumber = buffer.getInt();
		boolean deadLetter = false;
		if (magicNumber == ServerMessage.DEAD_LETTER_MAGIC_NUMBER) {
			deadLetter = true;
		}
		byte msgType = buffer.get();
		long id = buffer.getLong();
		// Slicing makes the body start at position zero, so the stream and the length passed to
		// the constructor cover only the body and not the 13 header bytes.
		buffer = buffer.slice();
		int length = buffer.remaining();
		DataInput dataInput = new DataInputStream(new ByteBufferInputStream(buffer));
		ServerMessage message = null;

		try {
			message = new ServerMessage(msgType, id, dataInput, new JournalMessageStoreReference(this, rid), length);

			if (LogUtils.isLoggable(logger, JeusMessage_JMS5._7571_LEVEL)) {
				LogUtils.log(logger, JeusMessage_JMS5._7571_LEVEL, JeusMessage_JMS5._7571, message);
			}
			// Passes each record's id to the inherited recovered(long), the same method that
			// prepareInternal feeds with least valid IDs.
			recovered(id);
			// entry IDs restart from the clock's 100-second window: new ones stay above the recovered
			// messages' so that a restart soon after the last one repeats no message ID
			entryIDGenerator.accumulateAndGet(message.getMessageID().getEntryID(), Math::max);

			DestinationManager destinationManager;
			// A dead letter record is routed to the dead letter queue, whatever destination the
			// message itself names.
			if (deadLetter) {
				destinationManager = DestinationUtil.getDeadLetterQueue();
			} else {
				destinationManager = DestinationUtil.getDestinationManager(message.getDestination());
			}
			message.setDestinationManager(destinationManager);
			recovered.put(id, message);

		} catch (InvalidDestinationException e) {
			if (storeManager.getDestinationStore().isInvalid(message.getDestination())) {
				invalidLetters.add(message);
			} else {
				deadLetters.add(message);
			}
		} catch (Exception e) {
			handleException(e);
		}

	}

	@Override
	protected void prepareInternal() throws Throwable {
		// Passes the least valid ID of each destination and each durable subscription to the
		// inherited recovered(long), next to the record ids reported during decoding.
		for (DestinationManager manager : DestinationUtil.getAllDestinationManagers()) {
			recovered(manager.getDestination().getLeastValidID());
		}

		for (TopicDurableSubscriptionManager manager : SubscriptionUtil.getDurableSubscriptionManagers()) {
			recovered(manager.getSubscription().getLeastValidID());
		}
	}

	@Override
	protected void resolveInternal() throws Exception {
		if (LogUtils.isLoggable(logger, JeusMessage_JMS5._7572_LEVEL)) {
			LogUtils.log(logger, JeusMessage_JMS5._7572_LEVEL, JeusMessage_JMS5._7572);
		}

		// The TreeMap yields messages in ascending id order. Messages below their destination's
		// least valid ID are dropped, and completed ones are skipped. Incomplete ones go to the
		// global order container when they carry an order key, and otherwise to the destination
		// itself.
		for (ServerMessage message : recovered.values()) {
			DestinationManager destinationManager = message.getDestinationManager();
			if (message.getId() < destinationManager.getDestination().getLeastValidID()) {
				message.onMessageEvent(MessageEvent.RECOVERY_REMOVED);

				continue;
			}

			if (!message.isCompleted()) {
				if (message.getGlobalOrderKey() != null) {
					destinationManager.getGlobalOrderContainer().recover(message);
				} else {
					destinationManager.recover(message);
				}

				// On topics, a message is marked COMPLETED straight after recovery when
				// checkReference returns true.
				if (!destinationManager.isQueue()) {
					if (message.checkReference()) {
						message.onMessageEvent(MessageEvent.COMPLETED);
					}
				}
			}
		}
		// Clearing the map here means the recover and retrieve lookups below find nothing after
		// resolving.
		recovered.clear();

		for (ServerMessage deadLetter : deadLetters) {
			// Dead letters are deleted without a sync write, and then their resources are
			// released.
			delete(false, deadLetter);
			deadLetter.clearResource(true);
		}
		deadLetters.clear();

		for (ServerMessage invalidLetter : invalidLetters) {
			invalidLetter.onMessageEvent(MessageEvent.RECOVERY_REMOVED);
		}
		invalidLetters.clear();
	}

	// MessageStore Section
	public ServerMessage retrieveServerMessage(MessageStatus status) {
		// Removes the message, so each one can be retrieved once; returns null when the id is
		// unknown or already taken.
		return recovered.remove(status.getMessageID());
	}

	public boolean recoverMessageStatus(MessageStatus status) {
		// Returns false when the id is not in the map, for example after retrieveServerMessage or
		// recoverXAProduction has removed it.
		if (recovered.containsKey(status.getMessageID())) {
			recovered.get(status.getMessageID()).setStatus(status);

			return true;
		}

		return false;
	}

	public boolean recoverGlobalOrderStatus(GlobalOrderStatus status) {
		if (recovered.containsKey(status.getId())) {
			recovered.get(status.getId()).setGlobalOrderStatus(status);

			return true;
		}

		return false;
	}

	public SubscriptionMessage recoverSubscriptionMessage(SubscriptionStatus status) {
		if (LogUtils.isLoggable(logger, JeusMessage_JMS5._7573_LEVEL)) {
			LogUtils.log(logger, JeusMessage_JMS5._7573_LEVEL, JeusMessage_JMS5._7573, status);
		}
		SubscriptionMessage subscriptionMessage = null;
		// The message stays in the map, so several subscription statuses can wrap the same
		// message. The result is null when the id is absent, when the status is neither queue nor
		// durable topic, or when the durable subscription lookup throws.
		if (recovered.containsKey(status.getMessageId())) {
			ServerMessage serverMessage = recovered.get(status.getMessageId());
			if (status instanceof QueueSubscriptionStatus) {
				subscriptionMessage = new SubscriptionMessage(serverMessage, (QueueSubscriptionStatus) status);
			} else if (status instanceof TopicDurableSubscriptionStatus) {
				TopicDurableSubscriptionStatus durableStatus = (TopicDurableSubscriptionStatus) status;

				try {
					TopicDurableSubscriptionManager durableSubscriptionManager = (TopicDurableSubscriptionManager) SubscriptionUtil.getSubscriptionManager(durableStatus.getDurableSubscriptionId());
					subscriptionMessage = new SubscriptionMessage(serverMessage, durableSubscriptionManager, durableStatus);
				} catch (JMSException e) {
					return null;
				}
			}
		}

		return subscriptionMessage;
	}

	@Override
	public XAProduction recoverXAProduction(XAProductionKey key) {
		if (LogUtils.isLoggable(logger, JeusMessage_JMS5._7574_LEVEL)) {
			LogUtils.log(logger, JeusMessage_JMS5._7574_LEVEL, JeusMessage_JMS5._7574, key);
		}

		// Removing the message keeps resolveInternal from also recovering it into its destination;
		// it is marked transacted and handed to the XA production instead.
		if (recovered.containsKey(key.getServerMessageID())) {
			ServerMessage message = recovered.remove(key.getServerMessageID());
			message.setTransacted(true);

			return new XAProduction(message, message.getDestinationManager());
		}

		return null;
	}

	// Store Section
	@Override
	public long createUniqueEntryID() {
		return entryIDGenerator.incrementAndGet();
	}

	@Override
	public Buffer getContent(StoreRid id) {
		// Reads are allowed only once the store is STARTED, while writes also accept STARTING.
		checkState(BaseLifeCycle.State.STARTED);
		try {
			ByteBuffer buffer = journalConnection.read(id);
			if (logger.isLoggable(JeusMessage_JMS5._7576_LEVEL)) {
				logger.log(JeusMessage_JMS5._7576_LEVEL, JeusMessage_JMS5._7576, id, buffer);
			}
			// Skips the 13-byte header (int, byte, long), so the returned buffer holds only the
			// body; on failure it returns null after handleException.
			buffer.getInt();
			buffer.get();
			buffer.getLong();

			return Buffer.wrap(buffer.slice());
		} catch (Throwable e) {
			handleException(e);
			return null;
		}
	}

	@Override
	public void insert(ServerMessage message) {
		insert(true, message);
	}

	@Override
	public void insert(boolean sync, ServerMessage message) {
		checkState(BaseLifeCycle.State.STARTING, BaseLifeCycle.State.STARTED);
		try {
			XAParticipant participant = XAParticipant.getCurrentXAParticipant();
			// Inside an XA participant, the write is queued and the store reference is set only
			// when the synchronization reports success; outside one, the reference is set right
			// after the journal insert.
			if (participant != null) {
				JournalXASynchronization xaSync = (JournalXASynchronization) participant.getXASynchronization();
				xaSync.add(new ServerMessageInsertSyncData(this, message));
			} else {
				ByteBuffer[] data = createStoreData(message);
				if (logger.isLoggable(JeusMessage_JMS5._7575_LEVEL)) {
					for (ByteBuffer buffer : data) {
						logger.log(JeusMessage_JMS5._7575_LEVEL, JeusMessage_JMS5._7575, message.getJMSMessageID(), buffer);
					}
				}

				StoreRid rid = journalConnection.insert(sync, message.isPersistent(), data);
				message.setStoreReference(new JournalMessageStoreReference(this, rid));
			}
		} catch (IOException e) {
			handleException(e);
		} catch (StoreException e) {
			handleException(e);
		}
	}

	@Override
	public void insert(ServerMessage[] messages) {
		checkState(BaseLifeCycle.State.STARTING, BaseLifeCycle.State.STARTED);

		InsertUnit[] inserts = new InsertUnit[messages.length];
		try {
			for (int i = 0; i < messages.length; i++) {
				ByteBuffer[] data = createStoreData(messages[i]);
				if (logger.isLoggable(JeusMessage_JMS5._7575_LEVEL)) {
					for (ByteBuffer buffer : data) {
						logger.log(JeusMessage_JMS5._7575_LEVEL, JeusMessage_JMS5._7575, messages[i].getJMSMessageID(), buffer);
					}
				}

				inserts[i] = new InsertUnit(data);
			}

			journalConnection.batchInsert(inserts);
			for (int i = 0; i < messages.length; i++) {
				messages[i].setStoreReference(new JournalMessageStoreReference(this, inserts[i].getRid()));
			}
		} catch (IOException e) {
			handleException(e);
		} catch (StoreException e) {
			handleException(e);
		}
	}

	@Override
	public boolean delete(boolean sync, ServerMessage[] messages) {
		checkState(BaseLifeCycle.State.STARTING, BaseLifeCycle.State.STARTED);

		List<StoreRid> rids = new LinkedList<StoreRid>();
		try {
			// Two rids are deleted per message, one for the message record and one for its status
			// record, so each message and its status must already hold journal references.
			for (ServerMessage message : messages) {
				JournalStoreReference storeRef = (JournalStoreReference) message.getStoreReference();
				JournalStoreReference statusStoreRef = (JournalStoreReference) message.getStatus().getStoreReference();
				rids.add(storeRef.getId());
				rids.add(statusStoreRef.getId());
			}
			journalConnection.batchDelete(rids.toArray(new StoreRid[rids.size()]));
			// References are cleared only after batchDelete succeeds; on a StoreException they
			// stay set and false is returned.
			for (ServerMessage message : messages) {
				message.setStoreReference(null);
				message.getStatus().setStoreReference(null);
			}

			return true;
		} catch (StoreException e) {
			handleException(e);

			return false;
		}
	}

	private static ByteBuffer[] createStoreData(ServerMessage message) throws IOException {
		int magic = 0;
		// The magic follows whether the message's current destination is the dead letter queue,
		// and recovered(StoreRid, ByteBuffer) reads it back to decide where to route the message.
		if (message.getDestinationManager().getDestination().isDeadLetterQueue()) {
			magic = ServerMessage.DEAD_LETTER_MAGIC_NUMBER;
		} else {
			magic = ServerMessage.MAGIC_NUMBER;
		}

		// header: magic (4) + message type (1) + message id (8)
		Buffer buffer = Buffer.allocate(14);
		Buffer content = null;
		try {
			buffer.putInt(magic);
			buffer.put(message.getMessageType());
			// flip limits the header buffer to the 13 bytes written.
			buffer.putLong(message.getId()).flip();
			// The body is copied out of content, so content is freed in the finally block,
			// including when building the array fails.
			content = message.getContentForStore();
			ByteBuffer[] source = content.toByteBufferArray().getBuffers();
			ByteBuffer[] body = new ByteBuffer[source.length];
			for (int i = 0; i < source.length; i++) {
				body[i] = ByteBuffer.allocate(source[i].remaining());
				// duplicate() copies without moving the position of the content's own buffers.
				body[i].put(source[i].duplicate());
				body[i].flip();
			}

			// The record is the header buffers followed by the body copies, which is the order
			// that recovery and getContent read back.
			return Utility.append(buffer.toByteBufferArray().getBuffers(), body);
		} finally {
			if (content != null) {
				content.free();
			}
		}
	}

	/**
	 * Serialization happens when the XA synchronization calls getDataUnit, not when insert is
	 * called, so the record reflects the message's state at that point.
	 */
	private static class ServerMessageInsertSyncData implements DataUnitSyncData {
		private final JournalMessageStore store;
		private final ServerMessage message;

		private ServerMessageInsertSyncData(JournalMessageStore store, ServerMessage message) {
			this.store = store;
			this.message = message;
		}

		@Override
		public DataUnit getDataUnit() throws IOException {
			return new InsertUnit(createStoreData(message));
		}

		@Override
		public void succeed(StoreRid rid) {
			message.setStoreReference(new JournalMessageStoreReference(store, rid));
		}

		@Override
		public void failed(Throwable e) {
			// leave message.storeReference as it is.
		}
	}

	@Override
	public boolean completed(ServerMessage message) {
		return completed(true, message);
	}

	@Override
	public boolean completed(boolean sync, ServerMessage message) {
		JournalStoreReference storeRef = (JournalStoreReference) message.getStoreReference();

		if (storeRef == null) {
			return true;
		}

		XAParticipant participant = XAParticipant.getCurrentXAParticipant();
		if (participant != null) {
			JournalXASynchronization xaSync = (JournalXASynchronization) participant.getXASynchronization();
			// Inside XA, the delete is deferred and true is returned before anything is removed
			// from the journal.
			xaSync.add(new ServerMessageDeleteSyncData(message));
			return true;
		}

		return delete(sync, message);
	}

	private static class ServerMessageDeleteSyncData implements DeleteSyncData {
		private final ServerMessage message;

		private ServerMessageDeleteSyncData(ServerMessage message) {
			this.message = message;
		}

		@Override
		public StoreRid getRid() {
			// The rid is read from the message's reference when the synchronization asks for it,
			// not when the delete was queued.
			return ((JournalMessageStoreReference) message.getStoreReference()).getId();
		}

		@Override
		public PersistenceStore getStore() {
			return message.getStore();
		}

		@Override
		public void succeed(StoreRid rid) {
			message.setStoreReference(null);
		}

		@Override
		public void failed(Throwable e) {
			// leave message.storeReference as it is.
		}
	}

	@Override
	protected String getBatchDeleteName() {
		return "BATCH_SERVER_MESSAGE_DELETE";
	}
}
