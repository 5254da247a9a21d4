package jeus.jms.server.message;

/**
 * Raises one event on a subscription message when an executor runs it.
 */
public class SubscriptionEventTask implements Runnable {
    private final SubscriptionMessage message;
    private final SubscriptionEvent event;

    public SubscriptionEventTask(SubscriptionMessage message, SubscriptionEvent event) {
        this.message = message;
        this.event = event;
    }

    @Override
    public void run() {
        message.onSubscriptionEvent(event);
    }

    @Override
    public String toString() {
        return event + " task for " + message;
    }
}
