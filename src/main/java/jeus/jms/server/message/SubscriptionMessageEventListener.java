package jeus.jms.server.message;

/**
 * Optional hooks around the events of a subscription message. The class named by
 * JeusJMSProperties.SUBSCRIPTION_MESSAGE_EVENT_LISTENER is loaded once by SubscriptionMessage;
 * SubscriptionProfiler is one.
 */
public interface SubscriptionMessageEventListener {
    void onBeforeArrive(SubscriptionMessage subscriptionMessage);

    void onAfterArrive(SubscriptionMessage subscriptionMessage);

    void onBeforeDispatch(SubscriptionMessage subscriptionMessage);

    void onAfterDispatch(SubscriptionMessage subscriptionMessage);

    void onBeforeDeliver(SubscriptionMessage subscriptionMessage);

    void onAfterDeliver(SubscriptionMessage subscriptionMessage);

    void onBeforeDone(SubscriptionMessage subscriptionMessage);

    void onAfterDone(SubscriptionMessage subscriptionMessage);
}
