/*
 * Shares one non-durable topic subscription among several local consumers. Each message reaches
 * one inner manager through a distributor over the shared map, and state queries and
 * suspend/resume fan out across that map as in the durable variant. In a cluster the subscription
 * also feeds a transmit broker: after each arrival and each local dispatch pass, whatever remains
 * in the queue is drained to it when it is transmittable. The first inner manager added reports
 * the subscription active to the cluster. Without a cluster, removing the last one unsubscribes
 * the whole shared subscription.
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
import jeus.jms.server.cluster.facility.impl.SubscriptionTransmitBroker;
import jeus.jms.server.message.MessageDistributor;
import jeus.jms.server.message.ServerMessage;
import jeus.jms.server.message.SubscriptionMessage;

public class SharedSubscriptionManager<T extends TopicIdentifiedSubscription> extends TopicNonDurableSubscriptionManager<T> implements SubscriptionSharing {
    /**
     * Inner managers keyed by id, in a concurrent map so the unsynchronized add and remove can run
     * while the synchronized queries iterate over it.
     */
    private final Map<Long, AbstractSubscriptionManager> subscriptionManagers;
    /**
     * Shares the map above; updated() is called after every change to it.
     */
    private final MessageDistributor<SubscriptionMessage> messageDistributor;
    /**
     * Null until initializeTransmitBroker runs. arrive, executeDispatch, handleAsyncRequest and
     * handleCancelAsyncRequest dereference it once a cluster is initialized, so it must be set
     * before then.
     */
    private SubscriptionTransmitBroker transmitBroker;

    public SharedSubscriptionManager(T subscription) throws JMSException {
        super(subscription);

        this.subscriptionManagers = new ConcurrentHashMap<Long, AbstractSubscriptionManager>();
        this.messageDistributor = new MessageDistributor.SharedDistributor(subscriptionManagers);
    }

    protected void initializeTransmitBroker() {
        // Ties the broker to this manager and to the same msgQueue that arrive and executeDispatch
        // drain into it, together with the store adaptor and stats.
        this.transmitBroker = new SubscriptionTransmitBroker<SharedSubscriptionManager>(this, this.msgQueue, storeAdaptor, stats);
    }

    public void unsubscribe() {
        // Unlike the durable variant, no consumer check runs first. removeSubscriptionManager also
        // calls this when the last inner manager leaves and there is no cluster.
        TopicManager manager = subscription.getDestinationManager();
        if (logger.isLoggable(JeusMessage_JMS5._6073_LEVEL)) {
            logger.log(JeusMessage_JMS5._6073_LEVEL, JeusMessage_JMS5._6073, this, manager);
        }
        manager.removeSharedSubscriptionManager(this);
    }

    void arrive(SubscriptionMessage message) {
        // Local handling by the superclass comes first. Only afterwards is whatever is left in the
        // queue drained to the transmit broker, and only when a cluster is up and the broker is
        // transmittable.
        super.arrive(message);
        if (JMSClusterManager.isInitialized()) {
            if (transmitBroker.isTransmittable()) {
                transmitBroker.dispatchMessage(msgQueue.removeAll());
            }
        }
    }

    boolean dispatch(SubscriptionMessage message) throws JMSException {
        // Same rule as in the durable variant: messages are refused while suspended, which
        // includes the case where no inner manager is active.
        if (isSuspended()) {
            return false;
        }
        else
            return messageDistributor.distribute(message);
    }

    public synchronized boolean isDispatchable() {
        // Any-of over the inner managers; false when the map is empty.
        for (AbstractSubscriptionManager subscriptionManager : subscriptionManagers.values()) {
            if (subscriptionManager.isDispatchable()) {
                return true;
            }
        }
        return false;
    }

    public void executeDispatch(boolean delegated) {
        // Local dispatch runs first, so remote brokers only receive what the local consumers left
        // in the queue.
        super.executeDispatch(delegated);
        if (JMSClusterManager.isInitialized()) {
            if (transmitBroker.isTransmittable()) {
                transmitBroker.dispatchMessage(msgQueue.removeAll());
            }
        }
    }

    public List<AbstractConsumer> getConsumers() {
        // A new list on each call, without null consumers; it is empty rather than null when there
        // are no inner managers.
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

    public boolean distribute(ServerMessage message) {
        // messages in status 48 are not distributed
        if (message.getStatus().getCurrent() == 48) {
            return false;
        }
        // Any other status falls through to the superclass's own distribution rules.
        return super.distribute(message);
    }

    /**
     * In a cluster the subscription also keeps messages for the consumers of the other brokers,
     * which demand them or have them pushed.
     */
    public synchronized boolean isDistributable() {
        if (JMSClusterManager.isInitialized()) {
            // With a cluster up, the answer ignores the inner managers and depends only on
            // shutdown. Even with zero local consumers, messages keep being accepted until
            // shutdown is set.
            return !shutdown.get();
        }
        for (AbstractSubscriptionManager subscriptionManager : subscriptionManagers.values()) {
            if (subscriptionManager.isDistributable()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Suspends each active inner manager. On a JMSException, the ones this call switched are
     * resumed again, rollback errors are swallowed, and the original exception is rethrown.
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
     * Reverse of suspendConsumption with the same rollback: managers this call resumed are
     * suspended again if a later one fails.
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
     * True when no inner manager is both active and running. It is therefore also true for an
     * empty map, which makes dispatch refuse every message.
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
        // Same layout as the durable manager's string but without the manager id, e.g.
        // SSM[<destination>:<client id>:<name>][inner=1].
        buf.append("SSM[").append(subscription.getDestination()).append(':');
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
        // Read before the put so it reflects the set as it was: with no active inner manager yet,
        // this addition counts as the first.
        boolean first = !isActive();
        // A manager with the same id replaces the previous entry; the distributor is told only
        // after the map has changed.
        subscriptionManagers.put(subscriptionManager.getId(), subscriptionManager);
        messageDistributor.updated();
        subscription.getDestinationManager().consumerCount.increase();
        // The first consumer here makes the subscription active on this broker for a cluster, the
        // counterpart of the inactive report in removeSubscriptionManager.
        if (first && JMSClusterManager.isInitialized()) {
            JMSEngine.getJMSClusterManager().getSubscriptionProtocol().notifySubscriptionStatus(subscription,
                    true);
        }
    }

    public void removeSubscriptionManager(long id) {
        // Unknown ids are ignored: no log, no count change and no status report.
        AbstractSubscriptionManager toBeRemoved = subscriptionManagers.get(id);
        if (toBeRemoved != null) {
            if (logger.isLoggable(JeusMessage_JMS5._6072_LEVEL)) {
                logger.log(JeusMessage_JMS5._6072_LEVEL, JeusMessage_JMS5._6072, toBeRemoved, this);
            }
            subscriptionManagers.remove(id);
            // The id is also dropped through SubscriptionUtil, a step the durable variant does not
            // take.
            SubscriptionUtil.removeSubscription(id);
            messageDistributor.updated();
            subscription.getDestinationManager().consumerCount.decrease();
            // Once the last active inner manager is gone, a cluster is told the subscription is
            // inactive, and the other brokers stop handing its messages here. Without a cluster,
            // the subscription is removed from the topic right away.
            if (!isActive()) {
                if (JMSClusterManager.isInitialized()) {
                    JMSEngine.getJMSClusterManager().getSubscriptionProtocol().notifySubscriptionStatus(subscription,
                            false);
                    handleCancelAsyncRequest();
                }
                else {
                    unsubscribe();
                }
            }
        }
    }

    public SubscriptionMessage handleSyncRequest(SharedSubscriptionSyncMessageRequest request) {
        return msgQueue.handleSyncRequest(request);
    }

    public void handleAsyncRequest() {
        if (JMSClusterManager.isInitialized()) {
            // In a cluster the demand goes to the transmit protocol first; the local async request
            // through the superclass follows in every case.
            JMSEngine.getJMSClusterManager().getTransmitProtocol().demandAsyncTransmitRequest(transmitBroker.getClusterTargetInfo());
        }
        super.asyncRequest();
    }

    public void handleCancelAsyncRequest() {
        // No-op without a cluster.
        if  (JMSClusterManager.isInitialized()) {
            JMSEngine.getJMSClusterManager().getTransmitProtocol().cancelAsyncTransmitRequest(transmitBroker.getClusterTargetInfo());
        }
    }

    @Override
    public SubscriptionTransmitBroker getTransmitBroker() {
        // Null until initializeTransmitBroker has run.
        return this.transmitBroker;
    }

    @Override
    public SubscriptionQueue getMessageQueue() {
        return msgQueue;
    }
}
