/*
 * Deletes one journal record through the connection it was given, when run as lazy delete work. A
 * StoreException is logged, if that level is enabled, and then swallowed, so the record stays and
 * run returns normally. The message store is used only in toString.
 */
package jeus.jms.server.store.journal;

import jeus.jms.common.util.log.JeusMessage_JMS5;
import jeus.jms.common.util.log.LogUtils;
import jeus.jms.server.store.LazyDeleteWork;
import jeus.jms.server.store.MessageStore;
import jeus.store.StoreConnection;
import jeus.store.StoreException;
import jeus.store.StoreRid;
import jeus.util.logging.JeusLogger;

/**
 * Deletes a journal record whose magic number no store claims.
 */
public class DeleteUnrecognizedRecordWork implements LazyDeleteWork {
	private static final JeusLogger logger = LogUtils.getLogger(DeleteUnrecognizedRecordWork.class);

	private final MessageStore messageStore;
	private final StoreConnection connection;
	private final StoreRid rid;

	public DeleteUnrecognizedRecordWork(MessageStore messageStore, StoreConnection connection, StoreRid rid) {
		this.messageStore = messageStore;
		this.connection = connection;
		this.rid = rid;
	}

	public void run() {
		try {
			// The delete is tried once, with no retry.
			connection.delete(rid);
		} catch (StoreException e) {
			// The level is checked before logging so the call is skipped when that level is off.
			if (LogUtils.isLoggable(logger, JeusMessage_JMS5._7542_LEVEL)) {
				LogUtils.log(logger, JeusMessage_JMS5._7542_LEVEL, JeusMessage_JMS5._7542, rid, e);
			}
		}
	}

	@Override
	public String toString() {
		return "DeleteUnrecognizedRecordWork[" + rid + "@" + messageStore + "]";
	}
}
