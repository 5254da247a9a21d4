/*
 * Collects the store writes deferred during an XA phase and writes them when synchronize is
 * called. Entries are grouped by journal connection in the order they were added: data units go to
 * this synchronization's connection, deletes to the connection of the store that holds the record.
 * Each group is written with a single batch call. On success each entry gets its rid; on failure
 * every entry of that group is told of the error, and the remaining groups are still written. The
 * last failure is rethrown once all groups are done.
 */
package jeus.jms.server.store.journal;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.jms.JMSException;

import jeus.jms.common.util.JMSExceptionFactory;
import jeus.jms.common.util.log.JeusMessage_JMS;
import jeus.jms.server.store.XASynchronization;
import jeus.store.DataUnit;
import jeus.store.DeleteUnit;
import jeus.store.StoreConnection;

/**
 * The journal writes the stores defer during an XA phase. synchronize() writes them as one atomic
 * batch per journal (deletes go to the journal of the store holding the record), then tells each
 * one how it went.
 */
public class JournalXASynchronization implements XASynchronization {
	private final StoreConnection connection;

	/**
	 * Data and delete entries mixed in the order they were added; guarded by this object's
	 * monitor, like add and synchronize.
	 */
	private final List<Object> entries = new ArrayList<Object>();

	public JournalXASynchronization(StoreConnection connection) {
		this.connection = connection;
	}

	public synchronized void add(DataUnitSyncData data) {
		entries.add(data);
	}

	public synchronized void add(DeleteSyncData data) {
		entries.add(data);
	}

	public synchronized void synchronize() throws JMSException {
		// Linked map, so groups are written in the order their first entry was added.
		Map<StoreConnection, List<Object>> batches = new LinkedHashMap<StoreConnection, List<Object>>();
		for (Object entry : entries) {
			StoreConnection target = connection;
			if (entry instanceof DeleteSyncData) {
				target = ((JournalPersistenceStore) ((DeleteSyncData) entry).getStore()).getJournalConnection();
			}
			if (!batches.containsKey(target)) {
				batches.put(target, new ArrayList<Object>());
			}
			batches.get(target).add(entry);
		}
		// Cleared before writing, so entries of a failed batch are not written again by a later
		// synchronize.
		entries.clear();
		Throwable failure = null;
		for (Map.Entry<StoreConnection, List<Object>> batch : batches.entrySet()) {
			List<Object> batchEntries = batch.getValue();
			DataUnit[] units = new DataUnit[batchEntries.size()];
			try {
				for (int i = 0; i < units.length; i++) {
					Object entry = batchEntries.get(i);
					units[i] = (entry instanceof DataUnitSyncData) ? ((DataUnitSyncData) entry).getDataUnit()
							: new DeleteUnit(((DeleteSyncData) entry).getRid());
				}
				batch.getKey().batch(units);
			} catch (Throwable e) {
				// Only the most recent failing group's exception is kept for the final report.
				failure = e;
				for (Object entry : batchEntries) {
					if (entry instanceof DataUnitSyncData) {
						((DataUnitSyncData) entry).failed(e);
					} else {
						((DeleteSyncData) entry).failed(e);
					}
				}
				// Skips the success loop and moves on, so a failure in one journal leaves the
				// batches of other journals written.
				continue;
			}
			// units[i] was built from batchEntries.get(i), so each entry gets the rid of its own
			// unit.
			for (int i = 0; i < units.length; i++) {
				Object entry = batchEntries.get(i);
				if (entry instanceof DataUnitSyncData) {
					((DataUnitSyncData) entry).succeed(units[i].getRid());
				} else {
					((DeleteSyncData) entry).succeed(units[i].getRid());
				}
			}
		}
		if (failure != null) {
			// Thrown only after every group has been written or failed, so callers learn of any
			// failure without stopping the other journals.
			throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._6003, failure);
		}
	}
}
