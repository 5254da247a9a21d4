package jeus.jms.server.message;

import jeus.jms.common.JeusJMSProperties;
import jeus.jms.server.manager.QueueManager;
import jeus.jms.server.manager.QueueSubscriptionStatus;
import jeus.jms.server.manager.SubscriptionManager;
import jeus.jms.server.manager.SubscriptionStatus;
import jeus.jms.server.manager.TopicDurableSubscriptionManager;
import jeus.jms.server.manager.TopicDurableSubscriptionStatus;

/**
 * One subscription's view of a server message. Content, status and the subscription set are shared
 * with the source through shallowCopy(), but the subscription manager and subscription status
 * belong to this object.
 */
public class SubscriptionMessage extends ServerMessage {
    private final SubscriptionManager subscriptionManager;
    private final SubscriptionStatus status;

    /**
     * Loaded from a property like the server message listener; null if unset or if loading fails.
     */
    private static SubscriptionMessageEventListener subscriptionMessageEventListener;

    static {
        String listenerName = JeusJMSProperties.SUBSCRIPTION_MESSAGE_EVENT_LISTENER;
        if (listenerName != null) {
            try {
                subscriptionMessageEventListener = (SubscriptionMessageEventListener)
                        Class.forName(listenerName).newInstance();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    public static SubscriptionMessageEventListener getSubscriptionMessageEventListener() {
        return subscriptionMessageEventListener;
    }

    // PTP queue's recovery subscription
    public SubscriptionMessage(ServerMessage message, QueueSubscriptionStatus status) {
        // The meta header is cloned; the rest is shared through shallowCopy().
        super(message.getMetaHeader().getClone());
        message.shallowCopy(this);
        // The source message's destination manager must be a QueueManager. Each call creates a new
        // recovery subscription manager.
        subscriptionManager = ((QueueManager) message.getDestinationManager()).createRecoverySubscriptionManager();
        this.status = status;
    }

    // topic durable subscribers
    public SubscriptionMessage(ServerMessage message, TopicDurableSubscriptionManager subscriptionManager,
                               TopicDurableSubscriptionStatus status) {
        // The meta header is cloned; the rest is shared through shallowCopy().
        super(message.getMetaHeader().getClone());
        message.shallowCopy(this);
        this.subscriptionManager = subscriptionManager;
        this.status = status;
    }

    public SubscriptionMessage(ServerMessage message, SubscriptionManager subscriptionManager) {
        // The meta header is cloned; the rest is shared through shallowCopy().
        super(message.getMetaHeader().getClone());
        message.shallowCopy(this);
        this.subscriptionManager = subscriptionManager;
        // The subscription status is derived by the manager from the source message.
        this.status = subscriptionManager.createSubscriptionStatus(message);
    }

    public boolean isSubscriptionMessage() {
        return true;
    }

    public SubscriptionStatus getSubscriptionStatus() {
        return status;
    }

    public boolean isStatus(short expected) {
        return status.isStatus(expected);
    }

    public SubscriptionManager getSubscriptionManager() {
        return subscriptionManager;
    }

    /**
     * Delivered more often than its redelivery limit allows: it goes to the dead letter queue
     * instead of back to its subscription.
     */
    public boolean isPoisoned() {
        return getDeliveryCount() > getRedeliveryLimit();
    }

    /**
     * A message handed back by a rollback is delivered again as redelivered.
     */
    public void onRollback() {
        setJMSRedelivered(true);
    }

    public void onSubscriptionEvent(SubscriptionEvent event) {
        switch (event) {
            case ARRIVED:
            case DELIVERED:
            case DONE:
            case REMOVED:
            case EXPIRED:
            case DISPATCHED:
                // Events are dropped when there is no subscription manager.
                if (subscriptionManager != null)
                    subscriptionManager.onSubscriptionEvent(this, event);
                break;
            default:
                break;
        }
    }

    /**
     * Removes this message from the set it shares with its source. The match is by subscription
     * manager id, so any entry for the same manager is removed.
     */
    public void removeSubscriptionMessage(){
        removeSubscriptionMessage(this);
    }
}
