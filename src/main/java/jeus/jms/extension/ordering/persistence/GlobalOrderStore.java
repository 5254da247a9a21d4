package jeus.jms.extension.ordering.persistence;

import java.util.List;

import jeus.jms.extension.ordering.GlobalOrderStatus;
import jeus.jms.server.store.PersistenceStore;

/**
 * Keeps the global order status of messages received from other brokers.
 */
public interface GlobalOrderStore extends PersistenceStore {
	void insert(List<GlobalOrderStatus> statuses);

	void delete(List<GlobalOrderStatus> statuses);
}
