/*
 * Stores JMS server messages and their queue subscription status in one database table, reads them
 * back after a restart and writes changes in batches. recover runs a recovery command, and
 * recovered(...) rebuilds one message from a stored row and files it in the recovered map, the
 * queue-subscription map, or the dead or invalid sets. The XA recovery methods take their entries
 * out of these maps, then resolveInternal hands every remaining message to its destination manager
 * and empties them all, so the XA calls must come first. Outside a transaction, concurrent writers
 * of one kind share a pending batch guarded by its own lock. Inside an XA transaction, writes
 * build up in batches registered with the transaction's synchronization.
 */
package jeus.jms.server.store.jdbc;

import java.io.DataInput;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicLong;

import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;

import jeus.io.buffer.Buffer;
import jeus.jms.common.BaseLifeCycle;
import jeus.jms.common.JeusJMSProperties;
import jeus.jms.common.util.log.JeusMessage_JMS5;
import jeus.jms.common.util.log.LogUtils;
import jeus.jms.extension.ordering.GlobalOrderStatus;
import jeus.jms.extension.ordering.VectorClock;
import jeus.jms.server.manager.DestinationManager;
import jeus.jms.server.manager.DestinationUtil;
import jeus.jms.server.manager.MessageStatus;
import jeus.jms.server.manager.QueueManager;
import jeus.jms.server.manager.QueueSubscriptionManager;
import jeus.jms.server.manager.QueueSubscriptionStatus;
import jeus.jms.server.manager.SubscriptionStatus;
import jeus.jms.server.manager.SubscriptionUtil;
import jeus.jms.server.manager.TopicDurableSubscriptionManager;
import jeus.jms.server.manager.TopicDurableSubscriptionStatus;
import jeus.jms.server.message.MessageEvent;
import jeus.jms.server.message.ServerMessage;
import jeus.jms.server.message.SubscriptionMessage;
import jeus.jms.server.store.DurableSubscriptionStore;
import jeus.jms.server.store.LazyDeleteWork;
import jeus.jms.server.store.MessageStore;
import jeus.jms.server.store.PersistenceStoreManager;
import jeus.jms.server.store.QueueSubscriptionMessageStore;
import jeus.jms.server.store.jdbc.command.BatchDeleteServerMessagesCommand;
import jeus.jms.server.store.jdbc.command.BatchLazyDeleteServerMessagesCommand;
import jeus.jms.server.store.jdbc.command.CreateMessageTableCommand;
import jeus.jms.server.store.jdbc.command.CreateTableCommand;
import jeus.jms.server.store.jdbc.command.DeleteDurableSubscriptionMessagesCommand;
import jeus.jms.server.store.jdbc.command.DeleteServerMessageCommand;
import jeus.jms.server.store.jdbc.command.DeleteUnrecoverableMessagesCommand;
import jeus.jms.server.store.jdbc.command.GetMessageContentCommand;
import jeus.jms.server.store.jdbc.command.InsertMessageCommand;
import jeus.jms.server.store.jdbc.command.RecoverMessagesCommand;
import jeus.jms.server.store.jdbc.command.UpdateQueueSubscriptionMessageCommand;
import jeus.jms.server.xa.XAParticipant;
import jeus.jms.server.xa.XAProduction;
import jeus.jms.server.xa.XAProductionKey;
import jeus.jms.server.xa.XAQueueConsumption;
import jeus.jms.server.xa.XAQueueConsumptionKey;
import jeus.util.logging.JeusLogger;

/**
 * A message store backed by JDBC whose message keys are Long row IDs; it also keeps queue
 * subscription status in the message rows.
 */
public class JdbcMessageStore extends JdbcPersistenceStore implements
		MessageStore<Long>, QueueSubscriptionMessageStore {
	private static final JeusLogger logger = LogUtils.getLogger(JdbcMessageStore.class);
	/**
	 * Names under which the batches for one transaction are registered with its
	 * JdbcXASynchronization, so that every insert, status update or delete in one transaction
	 * joins the same batch.
	 */
	private static final String XA_BATCH_INSERT_COMMAND_NAME = "XA_BATCH_INSERT_SERVER_MESSAGES";

	private static final String XA_BATCH_UPDATE_COMMAND_NAME = "XA_BATCH_UPDATE_QUEUE_SUBSCRIPTION_STATUS";

	private static final String XA_BATCH_DELETE_COMMAND_NAME = "XA_BATCH_DELETE_SERVER_MESSAGES";

	/**
	 * One lock for each pending batch below; a thread holds it only while it checks, swaps or
	 * fills that batch, never while the batch runs.
	 */
	private final Object insertLock = new Object();

	private final Object arrivedLock = new Object();

	private final Object dispatchedLock = new Object();

	private final Object deliveredLock = new Object();

	private final Object doneLock = new Object();

	private final Object deleteLock = new Object();

	private final Object lazyDeleteLock = new Object();

	/**
	 * Source of entry IDs for new messages; it is seeded from the clock and raised past the entry
	 * ID of each recovered message.
	 */
	private final AtomicLong entryIDGenerator;

	/**
	 * A TreeMap, so resolveInternal visits recovered messages in ascending ID order.
	 */
	private final Map<Long, ServerMessage> recovered;

	/**
	 * Queue subscription records from rows with a nonzero low status nibble, kept until an XA
	 * consumption claims one or resolveInternal clears them.
	 */
	private final Map<XAQueueConsumptionKey, SubscriptionMessage> recoveredQueueSubscriptionMessages;

	/**
	 * Messages whose destination could not be found while recovering; the destination store
	 * decides which of these two sets a message goes to.
	 */
	private final Set<ServerMessage> deadLetters;

	private final Set<ServerMessage> invalidLetters;

	/**
	 * The batch that is still open to new commands of its kind; once it refuses a command, the
	 * next caller replaces it and runs the new one.
	 */
	private BatchUpdateCommand<InsertMessageCommand, JdbcMessageStore> pendingInsert;

	private BatchUpdateCommand<UpdateQueueSubscriptionMessageCommand, JdbcMessageStore> pendingArrived;

	private BatchUpdateCommand<UpdateQueueSubscriptionMessageCommand, JdbcMessageStore> pendingDispatched;

	private BatchUpdateCommand<UpdateQueueSubscriptionMessageCommand, JdbcMessageStore> pendingDelivered;

	private BatchUpdateCommand<UpdateQueueSubscriptionMessageCommand, JdbcMessageStore> pendingDone;

	private BatchDeleteServerMessagesCommand pendingDelete;

	private BatchLazyDeleteServerMessagesCommand pendingLazyDelete;

	public JdbcMessageStore(PersistenceStoreManager storeManager,
			DurableSubscriptionStore dependentStore, String tableName) {
		super(storeManager, dependentStore, tableName);
		// Rounds the clock, taken modulo 10^11 ms, up to the next multiple of 100000: for
		// 250,000,123,456 ms the remainder is 50,000,123,456, which divided by 100000 gives
		// 500,001, then 500,002, so the seed is 50,000,200,000.
		this.entryIDGenerator = new AtomicLong(
				(((System.currentTimeMillis() % 100000000000L)) / 100000L + 1L) * 100000L);
		this.recovered = new TreeMap<Long, ServerMessage>();
		this.recoveredQueueSubscriptionMessages = new HashMap<XAQueueConsumptionKey, SubscriptionMessage>();
		this.deadLetters = new TreeSet<ServerMessage>();
		this.invalidLetters = new TreeSet<ServerMessage>();
	}

	@Override
	public void recover() throws Throwable {
		// When tables are dropped at start there is nothing to read back, so recovery is skipped
		// entirely.
		if (!JeusJMSProperties.DELETE_TABLES_ON_START) {
			RecoverMessagesCommand recoverCommand = new RecoverMessagesCommand(
					this);
			recoverCommand.executeAndWait();
			// The removal of unrecoverable rows is queued, not awaited, and only after the
			// recovery command has finished.
			DeleteUnrecoverableMessagesCommand deleteCommand = new DeleteUnrecoverableMessagesCommand(
					this);
			storeManager.getDeleteQueue().enqueue(deleteCommand);
		}
	}

	/**
	 * Rebuilds one stored row as a message. The status splits in two: for 0x25, the high part 0x20
	 * (32) becomes the message status and the low part 5 marks a queue subscription record.
	 */
	public void recovered(long destinationId, byte type, long id,
			DataInput dataIn, JdbcMessageStoreReference storeRef, int length,
			short status, VectorClock vectorClock) throws Exception {
		ServerMessage message = null;
		try {
			message = new ServerMessage(type, id, dataIn, storeRef, length);

			if (LogUtils.isLoggable(logger, JeusMessage_JMS5._7571_LEVEL)) {
				LogUtils.log(logger, JeusMessage_JMS5._7571_LEVEL, JeusMessage_JMS5._7571,
						message);
			}

			recovered(id);
			// entry IDs restart from the clock's 100-second window: new ones stay above the recovered
			// messages' so that a restart soon after the last one repeats no message ID
			entryIDGenerator.accumulateAndGet(message.getMessageID().getEntryID(), Math::max);

			DestinationManager destinationManager = DestinationUtil
					.getDestinationManager(destinationId);
			message.setDestinationManager(destinationManager);
			MessageStatus messageStatus;
			// With no high nibble the row holds no message status, so a fresh status built with
			// true is used instead.
			if ((status & 0xf0) != 0) {
				messageStatus = new MessageStatus(storeRef, id, (short) (status & 0xf0));
			} else {
				messageStatus = new MessageStatus(true);
			}
			if (vectorClock != null) {
				message.setGlobalOrderStatus(new GlobalOrderStatus(storeRef,
						vectorClock, id));
			}
			message.setStatus(messageStatus);
			// low nibble: queue subscription status, high nibble: message status. Made after
			// setStatus, since the subscription message shares the message's status.
			if (destinationManager.isQueue()
					&& (status & 0xf) != 0) {
				recoveredQueueSubscriptionMessages
						.put(new XAQueueConsumptionKey(id),
								new SubscriptionMessage(message,
										new QueueSubscriptionStatus(id, status,
												storeRef)));
			}
			// This is reached only when no exception was thrown, so dead and invalid letters never
			// enter the recovered map.
			recovered.put(id, message);
		} catch (InvalidDestinationException e) {
			// A failed destination lookup is not fatal: the message is set aside and dealt with at
			// the end of resolveInternal.
			if (storeManager.getDestinationStore().isInvalid(
					message.getDestination())) {
				invalidLetters.add(message);
			} else {
				deadLetters.add(message);
			}
		} catch (Exception e) {
			// Any other failure is passed to handleException and then rethrown, so the recovery
			// stops.
			handleException(e);
			throw e;
		}
	}

	@Override
	protected void prepareInternal() throws Throwable {
		for (DestinationManager manager : DestinationUtil
				.getAllDestinationManagers()) {
			recovered(manager.getDestination().getLeastValidID());
		}
		for (TopicDurableSubscriptionManager manager : SubscriptionUtil
				.getDurableSubscriptionManagers()) {
			recovered(manager.getSubscription().getLeastValidID());
		}
	}

	/**
	 * Builds the durable subscription's view of a recovered message. It returns null when the
	 * message was not recovered, when the subscription lookup fails (the message then counts as an
	 * invalid letter) or on any other JMSException. The message stays in recovered for
	 * resolveInternal.
	 */
	public SubscriptionMessage recoverSubscriptionMessage(
			TopicDurableSubscriptionStatus status) {
		if (LogUtils.isLoggable(logger, JeusMessage_JMS5._7573_LEVEL)) {
			LogUtils.log(logger, JeusMessage_JMS5._7573_LEVEL, JeusMessage_JMS5._7573, status);
		}
		SubscriptionMessage subscriptionMessage = null;
		if (recovered.containsKey(status.getMessageId())) {
			ServerMessage serverMessage = recovered.get(status.getMessageId());
			try {
				TopicDurableSubscriptionManager durableSubscriptionManager = (TopicDurableSubscriptionManager) SubscriptionUtil
						.getSubscriptionManager(status
								.getDurableSubscriptionId());
				subscriptionMessage = new SubscriptionMessage(serverMessage,
						durableSubscriptionManager, status);
			} catch (InvalidDestinationException e) {
				invalidLetters.add(serverMessage);
				return null;
			} catch (JMSException e) {
				return null;
			}
		}
		return subscriptionMessage;
	}

	@Override
	protected void resolveInternal() throws Exception {
		if (LogUtils.isLoggable(logger, JeusMessage_JMS5._7572_LEVEL)) {
			LogUtils.log(logger, JeusMessage_JMS5._7572_LEVEL, JeusMessage_JMS5._7572);
		}
		// Records that no XA consumption claimed are reset to subscription status 0 through
		// delete(boolean, SubscriptionMessage).
		for (SubscriptionMessage message : recoveredQueueSubscriptionMessages
				.values()) {
			if (message.getDestinationManager().isQueue()) {
				if (LogUtils.isLoggable(logger, JeusMessage_JMS5._7634_LEVEL)) {
					LogUtils.log(logger, JeusMessage_JMS5._7634_LEVEL, JeusMessage_JMS5._7634,
							message.getSubscriptionStatus());
				}
				delete(false, message);
			}
		}
		recoveredQueueSubscriptionMessages.clear();

		for (ServerMessage message : recovered.values()) {
			DestinationManager destinationManager = message
					.getDestinationManager();
			// Messages below the destination's least valid ID are dropped, not redelivered.
			if (message.getId() < destinationManager.getDestination()
					.getLeastValidID()) {
				message.onMessageEvent(MessageEvent.RECOVERY_REMOVED);
				continue;
			}
			if (!message.isCompleted()) {
				MessageStatus status = message.getStatus();
				// Message status 32 is recovered as received and 48 as transmitted on a queue
				// manager; any other value goes to the global order container when the message has
				// a global order key, otherwise to the manager.
				switch (status.getCurrent()) {
				case 32:
					destinationManager.recoverAsReceived(message);
					break;
				case 48:
					((QueueManager) destinationManager)
							.recoverAsTransmitted(message);
					break;
				default:
					if (message.getGlobalOrderKey() != null) {
						destinationManager.getGlobalOrderContainer().recover(
								message);
					} else {
						destinationManager.recover(message);
					}
					break;
				}
				// A topic message whose references check out right after recovery is marked
				// completed.
				if (!destinationManager.isQueue() && message.checkReference()) {
					message.onMessageEvent(MessageEvent.COMPLETED);

				}
			}
		}
		// Recovery is triggered only after every message has been handed to its manager.
		for (DestinationManager manager : DestinationUtil
				.getAllDestinationManagers()) {
			manager.triggerRecovery();
		}
		recovered.clear();
		// Dead letters are deleted through the lazy delete path, and their resources are released.
		for (ServerMessage deadLetter : deadLetters) {
			delete(false, deadLetter);
			deadLetter.clearResource(true);
		}
		deadLetters.clear();
		for (ServerMessage invalidLetter : invalidLetters) {
			invalidLetter.onMessageEvent(MessageEvent.RECOVERY_REMOVED);
		}
		invalidLetters.clear();
	}

	/**
	 * Claims a recovered message for an XA production and removes it from recovered, so
	 * resolveInternal leaves it alone; returns null when it is not there.
	 */
	public XAProduction recoverXAProduction(XAProductionKey key) {
		if (LogUtils.isLoggable(logger, JeusMessage_JMS5._7574_LEVEL)) {
			LogUtils.log(logger, JeusMessage_JMS5._7574_LEVEL, JeusMessage_JMS5._7574, key);
		}
		if (recovered.containsKey(key.getServerMessageID())) {
			ServerMessage message = recovered.remove(Long.valueOf(key.getServerMessageID()));
			message.setTransacted(true);
			return new XAProduction(message, message.getDestinationManager());
		}
		return null;
	}

	/**
	 * Each call returns the next value, one above the seed or the highest recovered entry ID.
	 */
	public long createUniqueEntryID() {
		return entryIDGenerator.incrementAndGet();
	}

	public void insert(ServerMessage message) {
		insert(true, message);
	}

	/**
	 * sync is not read: a message in an XA transaction joins that transaction's insert batch, and
	 * otherwise the call always waits for its own insert.
	 */
	public void insert(boolean sync, ServerMessage message) {
		checkState(new BaseLifeCycle.State[] { BaseLifeCycle.State.STARTING, BaseLifeCycle.State.STARTED });
		XAParticipant participant = XAParticipant.getCurrentXAParticipant();
		if (participant != null) {
			JdbcXASynchronization xaSync = (JdbcXASynchronization) participant
					.getXASynchronization();
			BatchUpdateCommand<InsertMessageCommand, JdbcMessageStore> batchUpdate = (BatchUpdateCommand<InsertMessageCommand, JdbcMessageStore>) xaSync
					.getCommand(XA_BATCH_INSERT_COMMAND_NAME);
			if (batchUpdate == null) {
				batchUpdate = new BatchUpdateCommand<InsertMessageCommand, JdbcMessageStore>(
						XA_BATCH_INSERT_COMMAND_NAME, this, false);
				xaSync.addCommand(batchUpdate);
			}
			batchUpdate.addCommand(new InsertMessageCommand(this, message));
		} else {
			BatchUpdateCommand<InsertMessageCommand, JdbcMessageStore> toBeExecuted = null;
			InsertMessageCommand command = new InsertMessageCommand(this,
					message);
			// Only rows that fit under the platform's maximum row size are batched; a larger one
			// is written by itself.
			if (databasePlatform.supportsBatchUpdates()
					&& databasePlatform.getMaxRowSize() > message.getLength()) {
				synchronized (insertLock) {
					// The caller that opens a new batch runs it. The others join the open batch
					// and wait in awaitNoError until it has run.
					if (pendingInsert == null
							|| !pendingInsert.addCommand(command)) {
						pendingInsert = new BatchUpdateCommand<InsertMessageCommand, JdbcMessageStore>(
								"BATCHED_INSERT_MESSAGES", this);
						pendingInsert.addCommand(command);
						toBeExecuted = pendingInsert;
					}
				}
				if (toBeExecuted != null) {
					toBeExecuted.executeAndWaitIfErrorSuspend();
				}
				command.awaitNoError();
			} else {
				command.executeAndWaitIfErrorSuspend();
			}
		}
	}

	/**
	 * Messages too large for a batch are written at once, one at a time, before the batch with the
	 * rest runs.
	 */
	public void insert(ServerMessage[] messages) {
		checkState(new BaseLifeCycle.State[] { BaseLifeCycle.State.STARTING, BaseLifeCycle.State.STARTED });
		BatchUpdateCommand<InsertMessageCommand, JdbcMessageStore> insertCommand = new BatchUpdateCommand<InsertMessageCommand, JdbcMessageStore>(
				"BATCHED_INSERT_MESSAGES", this);
		if (databasePlatform.supportsBatchUpdates()) {
			for (ServerMessage message : messages) {
				InsertMessageCommand command = new InsertMessageCommand(this,
						message);
				if (databasePlatform.getMaxRowSize() > message.getLength()) {
					insertCommand.addCommand(command);
				} else {
					command.executeAndWaitIfErrorSuspend();
				}
			}
			insertCommand.executeAndWaitIfErrorSuspend();
		} else {
			for (ServerMessage message : messages) {
				new InsertMessageCommand(this, message)
						.executeAndWaitIfErrorSuspend();
			}
		}
	}

	public boolean delete(ServerMessage message) {
		return delete(true, message);
	}

	/**
	 * Null messages and messages without a store reference are skipped. A sync delete runs and
	 * waits; otherwise the batch goes to the delete queue. Returns true in both cases.
	 */
	public boolean delete(boolean sync, ServerMessage[] messages) {
		checkState(new BaseLifeCycle.State[] { BaseLifeCycle.State.STARTING, BaseLifeCycle.State.STARTED });
		OrBatchUpdateCommand<DeleteServerMessageCommand, JdbcMessageStore> deleteCommand;
		if (sync) {
			deleteCommand = new BatchDeleteServerMessagesCommand(this);
		} else {
			deleteCommand = new BatchLazyDeleteServerMessagesCommand(this);
		}
		for (ServerMessage message : messages) {
			if (message != null && (message.getStoreReference() != null)) {
				deleteCommand.addCommand(new DeleteServerMessageCommand(this,
						message));
			}
		}
		if (sync) {
			deleteCommand.executeAndWaitIfErrorSuspend();
		} else {
			storeManager.getDeleteQueue()
					.startExecution((LazyDeleteWork) deleteCommand);
		}
		return true;
	}

	/**
	 * Returns false only for a null message or one without a store reference.
	 */
	public boolean delete(boolean sync, ServerMessage message) {
		checkState(new BaseLifeCycle.State[] { BaseLifeCycle.State.STARTING, BaseLifeCycle.State.STARTED });
		if ((message != null) && message.getStoreReference() != null) {
			boolean topic = !message.getDestinationManager().isQueue();
			// Durable subscription rows of a topic message are deleted, and awaited, before the
			// message row, even on the lazy path.
			if (topic) {
				new DeleteDurableSubscriptionMessagesCommand(this, message)
						.executeAndWaitIfErrorSuspend();
			}
			DeleteServerMessageCommand command = new DeleteServerMessageCommand(
					this, message);
			if (sync) {
				// Same shared-batch scheme as insert: whoever opens a new batch runs it, and
				// awaitNoError makes each caller wait for its own delete.
				BatchDeleteServerMessagesCommand toBeExecuted = null;
				synchronized (deleteLock) {
					if (pendingDelete == null
							|| !pendingDelete.addCommand(command)) {
						pendingDelete = new BatchDeleteServerMessagesCommand(
								this);
						pendingDelete.addCommand(command);
						toBeExecuted = pendingDelete;
					}
				}
				if (toBeExecuted != null) {
					toBeExecuted.executeAndWaitIfErrorSuspend();
				}
				command.awaitNoError();
				return true;
			} else {
				// The lazy path does not wait: the caller that opens a new batch hands it to the
				// delete queue, and later callers only add to it.
				BatchLazyDeleteServerMessagesCommand toBeExecuted = null;
				synchronized (lazyDeleteLock) {
					if (pendingLazyDelete == null
							|| !pendingLazyDelete.addCommand(command)) {
						pendingLazyDelete = new BatchLazyDeleteServerMessagesCommand(
								this);
						pendingLazyDelete.addCommand(command);
						toBeExecuted = pendingLazyDelete;
					}
				}
				if (toBeExecuted != null) {
					storeManager.getDeleteQueue().startExecution(toBeExecuted);
				}
				return true;
			}
		} else
			return false;
	}

	public Buffer getContent(Long id) {
		// Unlike the writing methods, this accepts only the STARTED state, not STARTING.
		checkState(BaseLifeCycle.State.STARTED);
		GetMessageContentCommand command = new GetMessageContentCommand(this, id);
		return Buffer.wrap(command.executeAndWaitIfErrorSuspend());
	}

	@Override
	protected CreateTableCommand getCreateTableCommand() {
		return new CreateMessageTableCommand(this);
	}

	/**
	 * Claims a recovered queue subscription record for an XA consumption, but only when its status
	 * is 5. It is removed from the map so resolveInternal does not reset it, and it is recovered
	 * as delivered.
	 */
	public XAQueueConsumption recoverXAConsumption(XAQueueConsumptionKey key) {
		if (LogUtils.isLoggable(logger, JeusMessage_JMS5._7637_LEVEL)) {
			LogUtils.log(logger, JeusMessage_JMS5._7637_LEVEL, JeusMessage_JMS5._7637, key);
		}
		if (recoveredQueueSubscriptionMessages.containsKey(key)
				&& recoveredQueueSubscriptionMessages.get(key)
						.getSubscriptionStatus()
						.isStatus((short) 5)) {
			SubscriptionMessage message = recoveredQueueSubscriptionMessages
					.remove(key);
			QueueSubscriptionManager manager = (QueueSubscriptionManager) message
					.getSubscriptionManager();
			manager.recoverAsDelivered(true, message);
			return new XAQueueConsumption(manager, message);
		}
		return null;
	}

	public void insert(SubscriptionMessage message) {
		insert(true, message);
	}

	/**
	 * With batch updates, each store reference is set once its command has been added, before the
	 * batch runs; otherwise each is set right after its own update finishes.
	 */
	public void insert(SubscriptionMessage[] messages) {
		checkState(new BaseLifeCycle.State[] { BaseLifeCycle.State.STARTING, BaseLifeCycle.State.STARTED });

		BatchUpdateCommand<UpdateQueueSubscriptionMessageCommand, JdbcMessageStore> insertCommand = new BatchUpdateCommand<UpdateQueueSubscriptionMessageCommand, JdbcMessageStore>(
				"BATCHED_UPDATE_QUEUE_SUBSCRIPTION_STATUS", this);
		if (databasePlatform.supportsBatchUpdates()) {
			for (SubscriptionMessage message : messages) {
				QueueSubscriptionStatus status = (QueueSubscriptionStatus) message
						.getSubscriptionStatus();
				UpdateQueueSubscriptionMessageCommand command = new UpdateQueueSubscriptionMessageCommand(
						this, status);
				insertCommand.addCommand(command);
				message.getSubscriptionStatus().setStoreReference(
						message.getStoreReference());
			}
			insertCommand.executeAndWaitIfErrorSuspend();
		} else {
			for (SubscriptionMessage message : messages) {
				QueueSubscriptionStatus status = (QueueSubscriptionStatus) message
						.getSubscriptionStatus();
				new UpdateQueueSubscriptionMessageCommand(this, status)
						.executeAndWaitIfErrorSuspend();
				message.getSubscriptionStatus().setStoreReference(
						message.getStoreReference());
			}
		}
	}

	/**
	 * Writes the status as it stands, then gives the subscription status the message's store
	 * reference.
	 */
	public void insert(boolean sync, SubscriptionMessage message) {
		update(sync, message);
		message.getSubscriptionStatus().setStoreReference(
				message.getStoreReference());
	}

	public void insert(SubscriptionMessage message, short next) {
		insert(true, message, next);
	}

	/**
	 * sync is not read; the update always runs through the synchronous update(message, next).
	 */
	public void insert(boolean sync, SubscriptionMessage message, short next) {
		update(message, next);
	}

	public void update(SubscriptionMessage message) {
		update(true, message);
	}

	/**
	 * Writes the subscription status unchanged, passing its current value as next.
	 */
	public void update(boolean sync, SubscriptionMessage message) {
		update(sync, message, message.getSubscriptionStatus().getCurrent());
	}

	public void update(SubscriptionMessage message, short next) {
		update(true, message, next);
	}

	public void update(SubscriptionMessage[] messages, short next) {
		for (SubscriptionMessage message : messages) {
			update(true, message, next);
		}
	}

	/**
	 * Nothing is written for a null message or one that is not persisted. Each written status is
	 * built with copy(next), whether inside an XA batch or in the shared batches.
	 */
	public void update(boolean sync, SubscriptionMessage message, short next) {
		checkState(new BaseLifeCycle.State[] { BaseLifeCycle.State.STARTING, BaseLifeCycle.State.STARTED });
		if ((message != null) && message.isPersisted()) {
			if (LogUtils.isLoggable(logger, JeusMessage_JMS5._7640_LEVEL)) {
				LogUtils.log(logger, JeusMessage_JMS5._7640_LEVEL, JeusMessage_JMS5._7640,
						new Object[] { message.getSubscriptionStatus(), String.valueOf(next) });
			}
			XAParticipant participant = XAParticipant.getCurrentXAParticipant();
			if (participant != null) {
				JdbcXASynchronization xaSync = (JdbcXASynchronization) participant
						.getXASynchronization();
				OrBatchUpdateCommand<UpdateQueueSubscriptionMessageCommand, JdbcMessageStore> batchUpdate = (OrBatchUpdateCommand<UpdateQueueSubscriptionMessageCommand, JdbcMessageStore>) xaSync
						.getCommand(XA_BATCH_UPDATE_COMMAND_NAME);
				if (batchUpdate == null) {
					batchUpdate = new OrBatchUpdateCommand<UpdateQueueSubscriptionMessageCommand, JdbcMessageStore>(
							XA_BATCH_UPDATE_COMMAND_NAME,
							this, false);
					xaSync.addCommand(batchUpdate);
				}
				batchUpdate
						.addCommand(new UpdateQueueSubscriptionMessageCommand(
								this,
								(QueueSubscriptionStatus) message
										.getSubscriptionStatus().copy(next)));
			} else {
				QueueSubscriptionStatus status = (QueueSubscriptionStatus) message
						.getSubscriptionStatus().copy(next);
				UpdateQueueSubscriptionMessageCommand command = new UpdateQueueSubscriptionMessageCommand(
						this, status);
				// addCommand returns a batch only to the caller that opened it, and that caller
				// runs it; every caller then waits for its own command.
				BatchUpdateCommand<UpdateQueueSubscriptionMessageCommand, JdbcMessageStore> toBeExecuted = addCommand(
						command, status);
				if (toBeExecuted != null) {
					toBeExecuted.executeAndWaitIfErrorSuspend();
				}
				command.awaitNoError();
				// The store reference is set only the first time; later updates keep it.
				if (message.getSubscriptionStatus().getStoreReference() == null) {
					message.getSubscriptionStatus().setStoreReference(
							message.getStoreReference());
				}
			}
		} else {
			// No Op
		}
	}

	/**
	 * Picks the pending batch and lock for the status's current value: 1, 4, 5 and 6 each have
	 * their own batch, and any other value throws IllegalStateException. Returns the new batch
	 * when this command opened one, otherwise null.
	 */
	private BatchUpdateCommand<UpdateQueueSubscriptionMessageCommand, JdbcMessageStore> addCommand(
			UpdateQueueSubscriptionMessageCommand command,
			SubscriptionStatus status) {
		Object lock;
		BatchUpdateCommand<UpdateQueueSubscriptionMessageCommand, JdbcMessageStore> pendingUpdate;
		switch (status.getCurrent()) {
		case 1:
			lock = arrivedLock;
			pendingUpdate = pendingArrived;
			break;
		case 4:
			lock = dispatchedLock;
			pendingUpdate = pendingDispatched;
			break;
		case 5:
			lock = deliveredLock;
			pendingUpdate = pendingDelivered;
			break;
		case 6:
			lock = doneLock;
			pendingUpdate = pendingDone;
			break;
		default:
			throw new IllegalStateException(status.toString());
		}
		BatchUpdateCommand<UpdateQueueSubscriptionMessageCommand, JdbcMessageStore> toBeExecuted = null;
		synchronized (lock) {
			if (pendingUpdate == null || !pendingUpdate.addCommand(command)) {
				pendingUpdate = new OrBatchUpdateCommand<UpdateQueueSubscriptionMessageCommand, JdbcMessageStore>(
						"BATCHED_UPDATE_QUEUE_SUBSCRIPTION_STATUS", this);
				pendingUpdate.addCommand(command);
				toBeExecuted = pendingUpdate;
				// The local variable holds only a copy of the field, so a new batch must be stored
				// back into the field for its status or later callers will not find it.
				switch (status.getCurrent()) {
				case 1:
					pendingArrived = pendingUpdate;
					break;
				case 4:
					pendingDispatched = pendingUpdate;
					break;
				case 5:
					pendingDelivered = pendingUpdate;
					break;
				case 6:
					pendingDone = pendingUpdate;
					break;
				default:
					throw new IllegalStateException(status.toString());
				}
			}
		}
		return toBeExecuted;
	}

	public boolean completed(ServerMessage message) {
		return completed(true, message);
	}

	/**
	 * In an XA transaction the delete only joins the transaction's delete batch and returns true,
	 * without a state check. Otherwise it is a normal delete.
	 */
	public boolean completed(boolean sync, ServerMessage message) {
		XAParticipant participant = XAParticipant.getCurrentXAParticipant();
		if (participant != null) {
			JdbcXASynchronization xaSync = (JdbcXASynchronization) participant
					.getXASynchronization();
			OrBatchUpdateCommand<DeleteServerMessageCommand, JdbcMessageStore> batchUpdate = (OrBatchUpdateCommand<DeleteServerMessageCommand, JdbcMessageStore>) xaSync
					.getCommand(XA_BATCH_DELETE_COMMAND_NAME);
			if (batchUpdate == null) {
				batchUpdate = new OrBatchUpdateCommand<DeleteServerMessageCommand, JdbcMessageStore>(
						XA_BATCH_DELETE_COMMAND_NAME, this, false);
				xaSync.addCommand(batchUpdate);
			}
			batchUpdate
					.addCommand(new DeleteServerMessageCommand(this, message));
			return true;
		} else {
			return delete(sync, message);
		}
	}

	/**
	 * sync is not read; the reset to status 0 always runs and is awaited.
	 */
	public void delete(boolean sync, SubscriptionMessage message) {
		// The queue subscription status lives in the message row, so deleting it clears it there.
		if ((message != null) && message.getStoreReference() != null) {
			new UpdateQueueSubscriptionMessageCommand(this, message.getSubscriptionStatus().getMessageId(), (short) 0)
					.executeAndWaitIfErrorSuspend();
		}
	}

	public void delete(SubscriptionMessage message) {
		delete(true, message);
	}
}
