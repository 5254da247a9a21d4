package jeus.jms.server.manager;

import java.util.Iterator;

import jeus.jms.server.message.ServerMessage;

/**
 * The messages of a queue that no consumer took yet. They wait here for a consumer's receive, a
 * new consumer (they go back to distribution) or another broker's demand; the queue is not run.
 */
public class UndistributedQueue extends DispatchMessageQueue<ServerMessage> {
    public UndistributedQueue() {
    }

    public UndistributedQueue(boolean ascending, String key, String keyType) {
        super(ascending, key, keyType);
    }

    /**
     * Drops the receives waiting here for the given subscription.
     */
    public void cancelSyncRequests(long subscriptionID) {
        synchronized (getExecutingLock()) {
            Iterator<SyncMessageRequest<ServerMessage>> it = syncRequests.iterator();
            while (it.hasNext()) {
                SyncMessageRequest<ServerMessage> request = it.next();
                if (request instanceof QueueSyncMessageRequest
                        && ((QueueSyncMessageRequest) request).getSubscriptionManager().getId() == subscriptionID) {
                    it.remove();
                    request.invalidate();
                }
            }
        }
    }

    public boolean preProcess(ServerMessage message) {
        return true;
    }

    public boolean process(ServerMessage message) {
        return true;
    }

    public boolean postProcess(ServerMessage message, int result) {
        return true;
    }
}
