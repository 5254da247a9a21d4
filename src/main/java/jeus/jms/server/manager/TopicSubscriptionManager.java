package jeus.jms.server.manager;

import javax.jms.InvalidSelectorException;

import jeus.jms.common.message.MessageID;
import jeus.jms.server.cluster.facility.TransmissionUtil;
import jeus.jms.server.cluster.facility.impl.SubscriptionTransmitBroker;
import jeus.jms.server.message.ServerMessage;
import jeus.jms.server.message.SubscriptionEvent;
import jeus.jms.server.message.SubscriptionMessage;
import jeus.jms.server.store.SubscriptionMessageStoreAdaptor;

/**
 * A subscription of a topic. The topic hands it each message it selects (enqueueMessage); every
 * subscription holds one reference to the message, and the last one to release it completes the
 * message in the topic. A subscription identified by client id and name (durable or shared) is
 * reachable from the other cluster members through its transmit broker.
 */
public abstract class TopicSubscriptionManager<T extends TopicSubscription, S extends SubscriptionMessageStoreAdaptor>
        extends DispatchableSubscriptionManager<T, S> {
    protected SubscriptionTransmitBroker transmitBroker;

    public TopicSubscriptionManager(T subscription) throws InvalidSelectorException {
        super(subscription);
    }

    @Override
    public void initialize() {
        super.initialize();
        initializeTransmitBroker();
    }

    protected void initializeTransmitBroker() {
        if (subscription instanceof TopicIdentifiedSubscription)
            transmitBroker = new SubscriptionTransmitBroker<TopicSubscriptionManager>(this, msgQueue, storeAdaptor, stats);
    }

    public SubscriptionTransmitBroker getTransmitBroker() {
        return transmitBroker;
    }

    public void registerTargetServer(String targetServer) {
        if (getTransmitBroker() != null)
            getTransmitBroker().registerTargetServer(targetServer);
    }

    public void unregisterTargetServer(String targetServer) {
        if (getTransmitBroker() != null)
            getTransmitBroker().unregisterTargetServer(targetServer);
    }

    /**
     * Takes the message from the topic when this subscription selects it: its subscription
     * message joins the message and holds a reference. The topic then fires ARRIVED on it.
     * A noLocal subscription refuses messages of its own connection. A durable subscription
     * (a shared one too) keeps taking messages while it has no consumer.
     */
    public boolean enqueueMessage(ServerMessage message) {
        if ((isDurable() ? shutdown.get() : !isDistributable()) || !isSelected(message))
            return false;
        if (subscription.isNoLocal() && consumer != null && message.getConnectionID() == connectionID
                && message.getEntryID() == entryID)
            return false;
        SubscriptionMessage subscriptionMessage = new SubscriptionMessage(message, this);
        message.addSubscriptionMessage(subscriptionMessage);
        message.incrementReference();
        return true;
    }

    // the topic's entry point: whether this subscription takes the message
    public boolean distribute(ServerMessage message) {
        return enqueueMessage(message);
    }

    /**
     * A message taken over from another subscription (the shared one of an inner subscription)
     * becomes this subscription's own and arrives here.
     */
    void onArrive(SubscriptionMessage message) {
        message.getSubscriptionManager().getMessageQueue().removeAcknowledge(message.getMessageID());
        SubscriptionMessage arrived = new SubscriptionMessage(message, this);
        message.addSubscriptionMessage(arrived);
        message.incrementReference();
        arrived.onSubscriptionEvent(SubscriptionEvent.ARRIVED);
    }

    /**
     * ARRIVED on a message of another subscription (a shared one handing it over) is its arrival
     * here (onArrive).
     */
    @Override
    public void onSubscriptionEvent(SubscriptionMessage message, SubscriptionEvent event) {
        if (event == SubscriptionEvent.ARRIVED && message.getSubscriptionManager() != this)
            onArrive(message);
        else
            super.onSubscriptionEvent(message, event);
    }

    @Override
    void onDeliver(SubscriptionMessage message) {
        super.onDeliver(message);
        completeIfLast(message);
    }

    public void recoverImmediately(MessageID messageID) {
        msgQueue.recover(messageID, true);
    }

    public void recoverWithDelay(MessageID messageID, long redeliveryDelay) {
        msgQueue.recoverWithDelay(messageID, redeliveryDelay);
    }

    @Override
    public void shutdown(long timeout) {
        super.shutdown(timeout);
        if (getTransmitBroker() != null)
            TransmissionUtil.unregisterTransmitBroker(((TopicIdentifiedSubscription) subscription).getIdentity());
    }
}
