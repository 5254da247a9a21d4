/*
 * Groups the managers of several local consumers that share one durable topic subscription. Each
 * arriving message goes to one of them through a distributor built over the same map of inner
 * managers. State questions (active, dispatchable, distributable, suspended) are answered as
 * any-of or all-of over that map, and suspend and resume are applied to every active inner manager
 * with a rollback on failure. Adding or removing an inner manager keeps the map, the distributor
 * and the topic's consumer count in step, and removing the last active one cancels the cluster's
 * async transmit request. Messages the local consumers leave can be pushed to other brokers
 * through the inherited transmit broker.
 */
package jeus.jms.server.manager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.jms.JMSException;

import jeus.jms.common.util.log.JeusMessage_JMS5;
import jeus.jms.server.AbstractConsumer;
import jeus.jms.server.JMSEngine;
import jeus.jms.server.cluster.facility.impl.JMSClusterManager;
import jeus.jms.server.message.MessageDistributor;
import jeus.jms.server.message.SubscriptionMessage;

public class SharedDurableSubscriptionManager extends TopicDurableSubscriptionManager implements SubscriptionSharing {
    /**
     * Inner managers keyed by their own id. It is a concurrent map because addSubscriptionManager
     * and removeSubscriptionManager change it without taking this object's lock, while the
     * synchronized queries iterate over it.
     */
    private final Map<Long, AbstractSubscriptionManager> subscriptionManagers;
    /**
     * Built over the very map above, so it sees inner managers as they come and go; callers still
     * call updated() after each change to that map.
     */
    private final MessageDistributor<SubscriptionMessage> messageDistributor;
    public SharedDurableSubscriptionManager(TopicDurableSubscription subscription) throws JMSException {
        super(subscription);

        this.subscriptionManagers = new ConcurrentHashMap<Long, AbstractSubscriptionManager>();
        this.messageDistributor = new MessageDistributor.SharedDistributor(subscriptionManagers);
    }

    public void unsubscribe() throws JMSException {
        // If checkConsumer throws, the exception leaves before the topic manager is asked to
        // remove anything.
        checkConsumer();

        TopicManager manager = subscription.getDestinationManager();
        if (logger.isLoggable(JeusMessage_JMS5._6073_LEVEL)) {
            logger.log(JeusMessage_JMS5._6073_LEVEL, JeusMessage_JMS5._6073, this, manager);
        }
        manager.removeSharedDurableSubscription(this);
    }

    /**
     * What the local consumers leave after their dispatch goes to the brokers that asked, even
     * while a local consumer takes messages.
     */
    void transmit() {
        // The && short-circuits, so the transmit broker is consulted only when a cluster is up;
        // when the broker is transmittable, removeAll drains the whole local queue to it at once.
        if (JMSClusterManager.isInitialized() && transmitBroker.isTransmittable()) {
            transmitBroker.dispatchMessage(msgQueue.removeAll());
        }
    }

    /**
     * Returns false without touching the distributor while isSuspended() holds. That includes
     * having no active inner manager at all, because isSuspended() is then true. Otherwise the
     * distributor picks the inner manager that gets the message.
     */
    boolean dispatch(SubscriptionMessage message) throws JMSException {
        if (isSuspended()) {
            return false;
        }
        else
            return messageDistributor.distribute(message);
    }

    /**
     * True as soon as one inner manager is dispatchable, and false for an empty map; isActive and
     * isDistributable follow the same any-of pattern.
     */
    public synchronized boolean isDispatchable() {
        for (AbstractSubscriptionManager subscriptionManager : subscriptionManagers.values()) {
            if (subscriptionManager.isDispatchable()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public List<AbstractConsumer> getConsumers() {
        // A fresh list is built on each call and inner managers whose consumer is null are
        // skipped; with no inner managers the result is empty, never null.
        ArrayList<AbstractConsumer> consumers = new ArrayList<AbstractConsumer>();
        if (subscriptionManagers.isEmpty()) {
            return consumers;
        }
        for (AbstractSubscriptionManager manager : subscriptionManagers.values()) {
            AbstractConsumer consumer = manager.getMessageConsumer();
            if (consumer != null) {
                consumers.add(consumer);
            }
        }
        return consumers;
    }

    public synchronized boolean isActive() {
        for (AbstractSubscriptionManager subscriptionManager : subscriptionManagers.values()) {
            if (subscriptionManager.isActive()) {
                return true;
            }
        }
        return false;
    }

    public synchronized boolean isDistributable() {
        for (AbstractSubscriptionManager subscriptionManager : subscriptionManagers.values()) {
            if (subscriptionManager.isDistributable()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Suspends every active inner manager and records those that were running. If one throws, the
     * ones this call suspended are resumed and the original exception is rethrown; errors during
     * that rollback are dropped so they cannot replace it. Example: A and B are both running and B
     * throws. A is suspended and recorded, B fails, A is resumed, and B's exception reaches the
     * caller. alreadySuspended stays true only when every active manager reached was already
     * suspended, and then there is nothing to undo.
     */
    public void suspendConsumption() throws JMSException {
        boolean alreadySuspended = true;
        List<AbstractSubscriptionManager> processedManager = new ArrayList<AbstractSubscriptionManager>();
        try {
            for (AbstractSubscriptionManager subscriptionManager : subscriptionManagers.values()) {
                if (subscriptionManager.isActive()) {
                    boolean wasSuspended = subscriptionManager.isSuspended();
                    alreadySuspended &= wasSuspended;
                    subscriptionManager.suspendConsumption();
                    if (!wasSuspended) {
                        processedManager.add(subscriptionManager);
                    }
                }
            }
        }
        catch (JMSException e) {
            if (!alreadySuspended) {
                for (AbstractSubscriptionManager subscriptionManager : processedManager) {
                    try {
                        subscriptionManager.resumeConsumption();
                    }
                    catch (JMSException e1) {}
                }
            }
            throw e;
        }
    }

    /**
     * Mirror of suspendConsumption: it resumes every active inner manager and, on failure,
     * suspends again only those this call had resumed before rethrowing.
     */
    public void resumeConsumption() throws JMSException {
        boolean alreadyResumed = true;
        List<AbstractSubscriptionManager> processedManager = new ArrayList<AbstractSubscriptionManager>();
        try {
            for (AbstractSubscriptionManager subscriptionManager : subscriptionManagers.values()) {
                if (subscriptionManager.isActive()) {
                    boolean wasResumed = !subscriptionManager.isSuspended();
                    alreadyResumed &= wasResumed;
                    subscriptionManager.resumeConsumption();
                    if (!wasResumed) {
                        processedManager.add(subscriptionManager);
                    }
                }
            }
        }
        catch (JMSException e) {
            if (!alreadyResumed) {
                for (AbstractSubscriptionManager subscriptionManager : processedManager) {
                    try {
                        subscriptionManager.suspendConsumption();
                    }
                    catch (JMSException e1) {}
                }
            }
            throw e;
        }
    }

    /**
     * All-of check: true unless some inner manager is both active and not suspended, so an empty
     * map, or one holding only inactive managers, counts as suspended.
     */
    public boolean isSuspended() {
        for (AbstractSubscriptionManager subscriptionManager : subscriptionManagers.values()) {
            if (subscriptionManager.isActive() && !subscriptionManager.isSuspended()) {
                return false;
            }
        }
        return true;
    }
    public String toString() {
        StringBuilder buf = new StringBuilder(96);
        // Example with id 7, noLocal false and two inner managers: SDSM[7:<destination>:<client
        // id>:<name>][inner=2]. With noLocal set, NC and the connection id are appended straight
        // before the client id with no separator.
        buf.append("SDSM[").append(getId()).append(':').append(subscription.getDestination()).append(':');
        buf.append(subscription.isNoLocal() ? "NC" + connectionID : "");
        buf.append(subscription.getClientID()).append(':');
        buf.append(subscription.getSubscriptionName()).append(']');
        return buf.toString() + "[inner=" + subscriptionManagers.size() + ']';
    }

    //below methods are for subscription sharing
    public void addSubscriptionManager(AbstractSubscriptionManager subscriptionManager) {
        if (logger.isLoggable(JeusMessage_JMS5._6071_LEVEL)) {
            logger.log(JeusMessage_JMS5._6071_LEVEL, JeusMessage_JMS5._6071, subscriptionManager, this);
        }
        // A manager whose id is already present replaces the earlier entry. The distributor is
        // told only after the map has changed, and the topic's consumer count rises by one on each
        // call.
        subscriptionManagers.put(subscriptionManager.getId(), subscriptionManager);
        messageDistributor.updated();
        subscription.getDestinationManager().consumerCount.increase();
    }

    public void removeSubscriptionManager(long id) {
        // An unknown id is a no-op: nothing is logged, and the distributor and the consumer count
        // are left alone.
        AbstractSubscriptionManager toBeRemoved = subscriptionManagers.get(id);
        if (toBeRemoved != null) {
            if (logger.isLoggable(JeusMessage_JMS5._6072_LEVEL)) {
                logger.log(JeusMessage_JMS5._6072_LEVEL, JeusMessage_JMS5._6072, toBeRemoved, this);
            }
            subscriptionManagers.remove(id);
            messageDistributor.updated();
            subscription.getDestinationManager().consumerCount.decrease();
            // once the last consumer here is gone, the other brokers stop handing its messages here
            if (!isActive()) {
                handleCancelAsyncRequest();
            }
        }
    }

    public SubscriptionMessage handleSyncRequest(SharedSubscriptionSyncMessageRequest request) {
        // Answered entirely by the subscription queue; this manager adds no logic of its own.
        return msgQueue.handleSyncRequest(request);
    }

    /**
     * The durable subscription's async request also asks a cluster for remote transmission.
     */
    public void handleAsyncRequest() {
        super.asyncRequest();
    }

    public void handleCancelAsyncRequest() {
        // Without an initialized cluster this does nothing; otherwise the transmit protocol is
        // asked to cancel async transmission for the transmit broker's cluster target.
        if  (JMSClusterManager.isInitialized()) {
            JMSEngine.getJMSClusterManager().getTransmitProtocol().cancelAsyncTransmitRequest(transmitBroker.getClusterTargetInfo());
        }
    }

    @Override
    public SubscriptionQueue getMessageQueue() {
        // Exposes the inherited queue through the sharing interface.
        return msgQueue;
    }
}
