/*
 * Replaces the parent's dispatch so each subscription message is handed, one at a time, to a
 * DistributedSubscriptionTransmitBroker aimed at brokerName instead of a local consumer. Dispatch
 * is allowed only after setDispatchable(true) and before shutdown, and turning it on starts a
 * dispatch pass. Unsubscribing removes this manager from its destination by broker name.
 */
package jeus.jms.server.manager;

import java.util.Collections;

import javax.jms.JMSException;

import jeus.jms.server.cluster.facility.impl.DistributedSubscriptionTransmitBroker;
import jeus.jms.server.message.SubscriptionMessage;

/**
 * The durable subscription that stands for another broker of the cluster on a topic: the
 * messages it takes are transmitted to that broker while it is up (dispatchable), and
 * acknowledged when the broker confirms them.
 */
public class DistributedTopicSubscriptionManager extends TopicDurableSubscriptionManager {
    private final String brokerName;
    /**
     * Volatile because setDispatchable writes it without a lock while isDispatchable reads it
     * under the instance lock.
     */
    private volatile boolean dispatchable;

    public DistributedTopicSubscriptionManager(String brokerName, TopicDurableSubscription subscription) throws JMSException {
        super(subscription);
        this.brokerName = brokerName;
        // The target is set after super, as brokerName is assigned only here, so the broker must
        // already exist when the superclass constructor returns.
        getTransmitBroker().getRequestSender().setTargetServer(brokerName);
    }

    @Override
    protected void initializeTransmitBroker() {
        transmitBroker = new DistributedSubscriptionTransmitBroker(this, msgQueue, storeAdaptor, stats);
    }

    @Override
    public DistributedSubscriptionTransmitBroker getTransmitBroker() {
        return (DistributedSubscriptionTransmitBroker) transmitBroker;
    }

    public void setDispatchable(boolean dispatchable) {
        this.dispatchable = dispatchable;
        if (dispatchable)
            executeDispatch(true);
    }

    @Override
    public synchronized boolean isDispatchable() {
        return dispatchable && !shutdown.get();
    }

    @Override
    protected boolean dispatchMessage(SubscriptionMessage message) {
        getTransmitBroker().dispatchMessage(Collections.singletonList(message));
        // Reports success whatever the transmit broker does with the message.
        return true;
    }

    @Override
    public void unsubscribe() {
        subscription.getDestinationManager().removeDistributedTopicSubscriptionManager(brokerName);
    }

    @Override
    String createName() {
        return "DDTSM[" + getId() + ':' + subscription.getDestination() + ":->" + brokerName + ']';
    }
}
