package jeus.jms.server.message;

/**
 * Life-cycle events of a subscription message, handed by SubscriptionMessage.onSubscriptionEvent
 * to its subscription manager.
 */
public enum SubscriptionEvent {
    ARRIVED,
    DISPATCHED,
    DELIVERED,
    DONE,
    REMOVED,
    EXPIRED
}
