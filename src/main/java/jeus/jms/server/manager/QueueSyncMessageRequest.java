/*
 * Joins two sides of one receive: validity, wait flag and timeout come from the wrapped
 * SubscriptionSyncMessageRequest, selection from the subscription manager, and execute hands the
 * message to takeMessage, which raises ARRIVED so the wrapped request waiting in the subscription
 * queue can take it.
 */
package jeus.jms.server.manager;

import java.util.concurrent.atomic.AtomicBoolean;

import jeus.jms.server.message.ServerMessage;

/**
 * A queue consumer's receive, waiting in the queue for an undistributed message. The message it
 * gets goes to the consumer's subscription, where the consumer's own request takes it.
 */
public class QueueSyncMessageRequest implements SyncMessageRequest<ServerMessage> {
    private final QueueSubscriptionManager subscriptionManager;
    private final SubscriptionSyncMessageRequest request;
    /**
     * Set once by invalidate(); claiming this queue-side request leaves the wrapped subscription
     * request untouched.
     */
    private final AtomicBoolean invalid = new AtomicBoolean(false);

    QueueSyncMessageRequest(QueueSubscriptionManager subscriptionManager, SubscriptionSyncMessageRequest request) {
        this.subscriptionManager = subscriptionManager;
        this.request = request;
    }

    public QueueSubscriptionManager getSubscriptionManager() {
        return subscriptionManager;
    }

    public void execute(ServerMessage message) {
        subscriptionManager.takeMessage(message);
    }

    public boolean isValid() {
        // Valid only while unclaimed here and while the wrapped request is still valid itself.
        return !invalid.get() && request.isValid();
    }

    public boolean isWait() {
        return request.isWait();
    }

    public boolean isSelected(ServerMessage message) {
        return subscriptionManager.isSelected(message);
    }

    public boolean checkTimeout() {
        return request.checkTimeout();
    }

    public long getTimeout() {
        return request.getTimeout();
    }

    public boolean invalidate() {
        // True only for the first caller; every later call returns false, so only one message is
        // handed to this request.
        return invalid.compareAndSet(false, true);
    }

    public String toString() {
        return "QSR[" + request + ':' + subscriptionManager + ']';
    }
}
