/*
 * Keeps messages keyed by MessageID in the inherited queue map and registers itself as that
 * queue's processor. A message arriving through dispatchMessage goes to acquireSyncRequest, which
 * either claims the first live waiting request or enqueues the message; the claimed request runs
 * outside the lock. A receiver asking for a message goes through handleSyncRequest, which scans
 * the queue in iteration order and otherwise parks the request in syncRequests until a later
 * arrival. While suspended, handleSyncRequest takes nothing from the queue. The sorted constructor
 * swaps the map for a SortedQueue, so every scan and copy follows property order.
 */
package jeus.jms.server.manager;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import jeus.jms.common.message.MessageID;
import jeus.jms.common.util.log.LogUtils;
import jeus.jms.server.message.ServerMessage;
import jeus.util.collection.queue.ExecutableQueue;
import jeus.util.collection.queue.QueueProcessor;
import jeus.util.logging.JeusLogger;

/**
 * Serial queue of messages waiting to be dispatched, with the synchronous requests (receivers
 * waiting for one message) that take messages before they are queued. A sorted queue keeps its
 * messages ordered by a message property instead of by arrival. The queue map, the requests and
 * the suspend flag are guarded by the executing lock.
 */
public abstract class DispatchMessageQueue<T extends ServerMessage> extends ExecutableQueue<MessageID, T> implements QueueProcessor<T> {
    protected static final JeusLogger logger = LogUtils.getLogger(DispatchMessageQueue.class);

    /**
     * Kept in registration order, so the earliest live request that selects a message gets it.
     */
    protected final List<SyncMessageRequest<T>> syncRequests = new LinkedList<SyncMessageRequest<T>>();
    private boolean suspended;

    public DispatchMessageQueue() {
        setMessageProcessor(this);
    }

    /**
     * Sorted queue: messages are ordered by the value of the property {@code key}, read as a
     * string when {@code type} is "String" and as a number otherwise. Messages without the
     * property and equal values keep their id order.
     */
    public DispatchMessageQueue(boolean ascending, String key, String type) {
        this();
        // Replaces the inherited map while it is still empty; this() runs first so the processor
        // is registered either way.
        queue = new SortedQueue<T>(new PropertyComparator(ascending, key, type));
    }

    // the arrival path: hands the message to a waiting request, else queues it
    public void dispatchMessage(T message, EnqueueReason reason) {
        // A non-null request has already been removed from the list and invalidated under the
        // lock; it runs outside the lock.
        SyncMessageRequest<T> request = acquireSyncRequest(message, reason);
        if (request != null)
            request.execute(message);
    }

    /**
     * Takes the first valid request that selects the message. With none, the message is queued
     * (at the head when recovered) and null is returned.
     */
    SyncMessageRequest<T> acquireSyncRequest(T message, EnqueueReason reason) {
        synchronized (getExecutingLock()) {
            Iterator<SyncMessageRequest<T>> it = syncRequests.iterator();
            while (it.hasNext()) {
                SyncMessageRequest<T> request = it.next();
                // A request that is no longer valid or has timed out is pruned while scanning;
                // requests after the first match are not checked on this pass.
                if (!request.isValid() || !request.checkTimeout()) {
                    it.remove();
                    request.invalidate();
                } else if (request.isSelected(message) && request.invalidate()) {
                    it.remove();
                    return request;
                }
            }
            // Queuing under the same lock as handleSyncRequest means a message is either given to
            // a parked request or visible in the queue to a new one, never missed by both.
            enqueue(message, reason);
            return null;
        }
    }

    /**
     * Hands the first queued message that the request selects to it. Without one, a waiting
     * request is kept until a message arrives and null is returned.
     */
    public T handleSyncRequest(SyncMessageRequest<T> request) {
        T found = null;
        synchronized (getExecutingLock()) {
            if (!suspended) {
                // For a SortedQueue the values come in comparator order, and it.remove() removes
                // the message from both its order set and its id index.
                Iterator<T> it = queue.values().iterator();
                while (it.hasNext()) {
                    T message = it.next();
                    if (request.isSelected(message)) {
                        it.remove();
                        found = message;
                        break;
                    }
                }
            }
            // Only a waiting request is parked, also when suspended; otherwise the caller gets
            // null at once.
            if (found == null && request.isWait())
                syncRequests.add(request);
        }
        // Executed after the lock is released, like the request returned to dispatchMessage.
        if (found != null)
            request.execute(found);
        return found;
    }

    public void addSyncRequest(SyncMessageRequest<T> request) {
        synchronized (getExecutingLock()) {
            syncRequests.add(request);
        }
    }

    public void removeSyncRequest(SyncMessageRequest<T> request) {
        synchronized (getExecutingLock()) {
            syncRequests.remove(request);
        }
    }

    public void cancelSyncRequests() {
        synchronized (getExecutingLock()) {
            for (SyncMessageRequest<T> request : syncRequests)
                request.invalidate();
            // Each request is invalidated before the list is cleared, so a holder of one sees it
            // as no longer valid.
            syncRequests.clear();
        }
    }

    public boolean syncRequested() {
        synchronized (getExecutingLock()) {
            for (SyncMessageRequest<T> request : syncRequests) {
                // Counts only live requests; stale ones are left for acquireSyncRequest to prune.
                if (request.isValid() && request.checkTimeout())
                    return true;
            }
            return false;
        }
    }

    public void consumerClosed(long timeout) {
        // The timeout is not used; closing just cancels every waiting request.
        cancelSyncRequests();
    }

    public void enqueue(T message, EnqueueReason reason) {
        // Only RECOVER goes to the head; any other reason appends through the inherited
        // one-argument enqueue.
        if (reason == EnqueueReason.RECOVER)
            recover(message);
        else
            enqueueMessage(message);
    }

    public void enqueue(List<T> messages) {
        // Each message goes straight to the inherited enqueue, so no waiting request is checked
        // for these messages.
        for (T message : messages)
            enqueue(message);
    }

    public T enqueueMessage(T message) {
        enqueue(message);
        return message;
    }

    /**
     * Puts the message back at the head (a sorted queue puts it in its place).
     */
    public void recover(T message) {
        synchronized (getExecutingLock()) {
            if (queue instanceof SortedQueue) {
                queue.put(message.getID(), message);
            } else {
                // Rebuilds the map with the recovered message inserted first and the rest after it
                // in their former order; with [B, C], recovering A gives [A, B, C] and recovering
                // C gives [C, B].
                Map<MessageID, T> rest = new LinkedHashMap<MessageID, T>(queue);
                rest.remove(message.getID());
                queue.clear();
                queue.put(message.getID(), message);
                queue.putAll(rest);
            }
        }
    }

    // a recovered message goes to a waiting request first
    void recoverMessage(T message) {
        dispatchMessage(message, EnqueueReason.RECOVER);
    }

    public void startExecution() {
        ThreadExecuteManager.getInternalSerialExecutor().execute(this);
    }

    public T retrieve() {
        return dequeue();
    }

    public T retrieveMessage() {
        return retrieve();
    }

    public T getMessage(MessageID messageID) {
        synchronized (getExecutingLock()) {
            return queue.get(messageID);
        }
    }

    public T removeMessage(MessageID messageID) {
        return remove(messageID);
    }

    public boolean contains(MessageID messageID) {
        synchronized (getExecutingLock()) {
            return queue.containsKey(messageID);
        }
    }

    public List<T> getQueueAsList() {
        synchronized (getExecutingLock()) {
            // A copy taken under the lock, so later queue changes do not show in it.
            return new ArrayList<T>(queue.values());
        }
    }

    public List<T> removeQueuedMessages() {
        synchronized (getExecutingLock()) {
            // Copy and clear happen under one lock, so no message is added between them and lost.
            List<T> messages = new ArrayList<T>(queue.values());
            queue.clear();
            return messages;
        }
    }

    public List<T> removeAll() {
        return removeQueuedMessages();
    }

    void clearQueuedMessage() {
        synchronized (getExecutingLock()) {
            queue.clear();
        }
    }

    public int getSize() {
        return size();
    }

    public void setSuspend(boolean suspend) {
        synchronized (getExecutingLock()) {
            suspended = suspend;
        }
    }

    public boolean isSuspended() {
        return suspended;
    }

    public boolean isExecutable() {
        return !suspended;
    }

    public void onException(T message, Exception e) {
    }

    public void onFail(T message, Throwable t) {
    }

    /**
     * Orders messages by a property value; on equal values (or none) by message id.
     */
    private static class PropertyComparator implements Comparator<ServerMessage> {
        private final boolean ascending;
        private final String key;
        private final boolean numeric;

        PropertyComparator(boolean ascending, String key, String type) {
            this.ascending = ascending;
            this.key = key;
            // A null type also compares as strings, as does "string" in any case.
            this.numeric = type != null && !"String".equalsIgnoreCase(type);
        }

        public int compare(ServerMessage m1, ServerMessage m2) {
            Comparable v1 = value(m1);
            Comparable v2 = value(m2);
            int result;
            if (v1 == null || v2 == null)
                result = (v1 == null ? 1 : 0) - (v2 == null ? 1 : 0);
            else
                result = ascending ? v1.compareTo(v2) : v2.compareTo(v1);
            // A tie must be broken: the TreeSet in SortedQueue treats a comparison of 0 as the
            // same element and would drop the second message.
            if (result == 0)
                result = m1.compareTo(m2);
            if (result == 0)
                result = String.valueOf(m1.getMessageID()).compareTo(String.valueOf(m2.getMessageID()));
            return result;
        }

        private Comparable value(ServerMessage message) {
            try {
                Object value = message.getObjectProperty(key);
                if (value == null)
                    return null;
                if (!numeric)
                    return value.toString();
                // Numbers are compared as doubles and other values are parsed; a value that does
                // not parse throws, lands in the catch and sorts like a missing one.
                return value instanceof Number ? Double.valueOf(((Number) value).doubleValue()) : Double.valueOf(value.toString());
            } catch (Exception e) {
                return null;
            }
        }
    }

    /**
     * Map view of the messages kept in comparator order, keyed by message id.
     */
    private static class SortedQueue<T extends ServerMessage> extends AbstractMap<MessageID, T> {
        /**
         * Holds the messages in comparator order; index holds the same messages by id, and every
         * change updates both.
         */
        private final TreeSet<T> order;
        private final Map<MessageID, T> index = new HashMap<MessageID, T>();

        SortedQueue(Comparator<? super T> comparator) {
            order = new TreeSet<T>(comparator);
        }

        @Override
        public T put(MessageID key, T value) {
            T old = index.put(key, value);
            // The old message must leave the TreeSet before the new one is added, or the set would
            // hold the message twice under one id.
            if (old != null)
                order.remove(old);
            order.add(value);
            return old;
        }

        @Override
        public T get(Object key) {
            return index.get(key);
        }

        @Override
        public boolean containsKey(Object key) {
            return index.containsKey(key);
        }

        @Override
        public T remove(Object key) {
            T old = index.remove(key);
            if (old != null)
                order.remove(old);
            return old;
        }

        @Override
        public void clear() {
            index.clear();
            order.clear();
        }

        @Override
        public int size() {
            return index.size();
        }

        @Override
        public Set<Map.Entry<MessageID, T>> entrySet() {
            // A view backed by the order set; its entries are immutable, so setValue throws
            // UnsupportedOperationException.
            return new AbstractSet<Map.Entry<MessageID, T>>() {
                public int size() {
                    return index.size();
                }

                public Iterator<Map.Entry<MessageID, T>> iterator() {
                    final Iterator<T> it = order.iterator();
                    return new Iterator<Map.Entry<MessageID, T>>() {
                        private T last;

                        public boolean hasNext() {
                            return it.hasNext();
                        }

                        public Map.Entry<MessageID, T> next() {
                            last = it.next();
                            return new SimpleImmutableEntry<MessageID, T>(last.getID(), last);
                        }

                        public void remove() {
                            it.remove();
                            // Removal goes through the TreeSet iterator first, then drops the same
                            // message from the id index using the last returned element.
                            index.remove(last.getID());
                        }
                    };
                }
            };
        }
    }
}
