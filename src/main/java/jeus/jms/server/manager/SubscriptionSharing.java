package jeus.jms.server.manager;

import java.util.List;

import jeus.jms.server.AbstractConsumer;
import jeus.jms.server.cluster.facility.impl.SubscriptionTransmitBroker;
import jeus.jms.server.message.SubscriptionMessage;

/**
 * Implemented by the outer manager that owns a shared subscription. Inner managers register and
 * unregister by id, and remote nodes reach the shared queue through the sync and async calls.
 */
public interface SubscriptionSharing {
    //method for the events from the inner subscription manager
    void addSubscriptionManager(AbstractSubscriptionManager subscriptionManager);
    /**
     * The id is the one used when the manager was added.
     */
    void removeSubscriptionManager(long id);

    //methods for subscription cache cluster synchronization
    SubscriptionMessage handleSyncRequest(SharedSubscriptionSyncMessageRequest request);
    void handleAsyncRequest();
    void handleCancelAsyncRequest();

    //methods for inquiring the state of inner subscription manager
    TopicIdentifiedSubscription getSubscription();
    List<AbstractConsumer> getConsumers();
    SubscriptionTransmitBroker getTransmitBroker();
    SubscriptionQueue getMessageQueue();
    boolean isActive();
}
