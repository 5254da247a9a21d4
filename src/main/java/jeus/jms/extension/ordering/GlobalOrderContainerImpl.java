package jeus.jms.extension.ordering;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import jeus.jms.server.manager.DestinationManager;
import jeus.jms.server.manager.GlobalOrderContainer;
import jeus.jms.server.manager.QueueSyncMessageRequest;
import jeus.jms.server.message.ServerMessage;
import jeus.jms.server.store.PersistenceStoreManager;

/**
 * Keeps the messages of one global order key in order on a destination: only one of them is out
 * for distribution at a time, and the next one is let through when it is acknowledged (completed).
 * Each message gets the key's vector clock when it is published here; a message received from
 * another broker brings its own, which advances the key's clock.
 */
public class GlobalOrderContainerImpl implements GlobalOrderContainer {
	private final DestinationManager manager;

	private final Map<String, VectorClock> clocks = new HashMap<String, VectorClock>();

	private final Map<String, ServerMessage> distributing = new HashMap<String, ServerMessage>();

	private final Map<String, LinkedList<ServerMessage>> waiting = new HashMap<String, LinkedList<ServerMessage>>();

	public GlobalOrderContainerImpl(DestinationManager manager) {
		this.manager = manager;
	}

	private VectorClock clock(String key) {
		VectorClock clock = clocks.get(key);
		if (clock == null) {
			clock = new VectorClock();
			clocks.put(key, clock);
		}
		return clock;
	}

	public synchronized void publish(ServerMessage message) {
		String key = message.getGlobalOrderKey();
		if (key == null) {
			return;
		}
		if (message.getGlobalOrderClock() != null) {
			clock(key).merge(message.getGlobalOrderClock());
		} else {
			message.setGlobalOrderClock(clock(key).increment(manager.getDestination().getBrokerName()).copy());
		}
	}

	/**
	 * True when the message is held back because an earlier message of its key is still out.
	 */
	public synchronized boolean enqueue(ServerMessage message) {
		String key = message.getGlobalOrderKey();
		if (key == null) {
			return false;
		}
		ServerMessage current = distributing.get(key);
		if (current == null || current.getId() == message.getId()) {
			distributing.put(key, message);
			message.setGlobalOrderReadyToDistribute();
			return false;
		}
		LinkedList<ServerMessage> queue = waiting.get(key);
		if (queue == null) {
			queue = new LinkedList<ServerMessage>();
			waiting.put(key, queue);
		}
		queue.add(message);
		return true;
	}

	public void acknowledge(ServerMessage message) {
		String key = message.getGlobalOrderKey();
		if (key == null) {
			return;
		}
		ServerMessage next = null;
		synchronized (this) {
			ServerMessage current = distributing.get(key);
			if (current != null && current.getId() == message.getId()) {
				distributing.remove(key);
				LinkedList<ServerMessage> queue = waiting.get(key);
				if (queue != null) {
					next = queue.poll();
					if (queue.isEmpty()) {
						waiting.remove(key);
					}
				}
				if (next != null) {
					distributing.put(key, next);
					next.setGlobalOrderReadyToDistribute();
				}
			}
		}
		GlobalOrderStatus status = message.getGlobalOrderStatus();
		if (status != null && status.getStoreReference() != null) {
			deleteStatuses(Collections.singletonList(status));
		}
		if (next != null) {
			manager.unstack(next);
		}
	}

	/**
	 * A held message that expires leaves its key's queue.
	 */
	public synchronized void expire(ServerMessage message) {
		LinkedList<ServerMessage> queue = waiting.get(message.getGlobalOrderKey());
		if (queue == null) {
			return;
		}
		for (Iterator<ServerMessage> iterator = queue.iterator(); iterator.hasNext();) {
			if (iterator.next().getId() == message.getId()) {
				iterator.remove();
			}
		}
		if (queue.isEmpty()) {
			waiting.remove(message.getGlobalOrderKey());
		}
	}

	/**
	 * A recovered message goes back to its destination; its clock advances its key's clock.
	 */
	public void recover(ServerMessage message) {
		synchronized (this) {
			if (message.getGlobalOrderClock() != null) {
				clock(message.getGlobalOrderKey()).merge(message.getGlobalOrderClock());
			}
		}
		manager.recover(message);
	}

	public void storeStatuses(List<GlobalOrderStatus> statuses) {
		PersistenceStoreManager.getInstance().getGlobalOrderStore().insert(statuses);
	}

	public void deleteStatuses(List<GlobalOrderStatus> statuses) {
		PersistenceStoreManager.getInstance().getGlobalOrderStore().delete(statuses);
	}

	/**
	 * Each key with a message out for distribution, and whether messages of it are held back
	 * (stacked).
	 */
	public synchronized Map<String, Boolean> getStackedStates() {
		Map<String, Boolean> states = new HashMap<String, Boolean>();
		for (String key : distributing.keySet()) {
			states.put(key, waiting.containsKey(key));
		}
		return states;
	}

	/**
	 * Held messages must wait for their turn, so none is handed to a synchronous request.
	 */
	public ServerMessage handleSyncRequest(QueueSyncMessageRequest request) {
		return null;
	}
}
