/*
 * Adapts a subscription's sync receive request for a shared subscription queue. Validity, waiting
 * and timeouts come from the wrapped request, and every message is accepted. invalidate reports
 * success without changing anything, and a matched message is passed to the given manager's
 * onArrive.
 */
package jeus.jms.server.manager;

import jeus.jms.common.util.log.JeusMessage_JMSText;
import jeus.jms.server.message.ServerMessage;
import jeus.jms.server.message.SubscriptionMessage;
import jeus.util.message.JeusMessageBundles;

final class SharedSubscriptionSyncMessageRequest implements SyncMessageRequest<SubscriptionMessage> {
    private final TopicSubscriptionManager subscriptionManager;
    private final SubscriptionSyncMessageRequest request;

    public SharedSubscriptionSyncMessageRequest(TopicSubscriptionManager subscriptionManager, SubscriptionSyncMessageRequest request) {
        this.subscriptionManager = subscriptionManager;
        this.request = request;
    }

    public boolean isValid() {
        return request.isValid();
    }

    public boolean isWait() {
        return request.isWait();
    }

    public boolean isSelected(ServerMessage message) {
        // No selector check is made; any message offered is taken.
        return true;
    }

    public boolean checkTimeout() {
        return request.checkTimeout();
    }

    public long getTimeout() {
        return request.getTimeout();
    }

    public boolean invalidate() {
        // Always reports success and leaves the wrapped request untouched.
        return true;
    }

    public void execute(SubscriptionMessage message) {
        subscriptionManager.onArrive(message);
    }

    public String toString() {
        return JeusMessageBundles.getMessage(JeusMessage_JMSText._35145, new Object[]{request, subscriptionManager});
    }
}
