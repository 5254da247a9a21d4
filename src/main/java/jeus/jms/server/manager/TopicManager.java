/*
 * Holds the topic's subscriptions in three concurrent maps, keyed by subscription id for consumer
 * and shared ones and for durable ones, and by client id for those of other brokers, plus an
 * optional multicast manager kept apart from them. distribute runs under distributionLock and fans
 * each message out over a snapshot of the three maps; suspend, resume, refresh and shutdown walk
 * the same snapshot, while shutdown handles the multicast manager on its own.
 */
package jeus.jms.server.manager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.jms.JMSException;
import javax.management.InstanceAlreadyExistsException;

import jeus.jms.common.destination.JeusTopic;
import jeus.jms.common.message.MessageID;
import jeus.jms.common.util.JMSExceptionFactory;
import jeus.jms.common.util.log.JeusMessage_JMS;
import jeus.jms.server.AbstractConsumer;
import jeus.jms.server.cluster.facility.TransmissionUtil;
import jeus.jms.server.cluster.facility.impl.JMSClusterManager;
import jeus.jms.server.cluster.facility.impl.TopicTransmitBroker;
import jeus.jms.server.mbean.JMSResource;
import jeus.jms.server.mbean.JMSTopicDestinationResource;
import jeus.jms.server.mbean.stats.JMSDestinationStatsHolder;
import jeus.jms.server.message.MessageEvent;
import jeus.jms.server.message.ServerMessage;
import jeus.jms.server.message.SubscriptionEvent;
import jeus.jms.server.message.SubscriptionMessage;
import jeus.jms.server.store.PersistenceStoreManager;
import jeus.jms.server.store.TopicMessageStoreAdaptor;
import jeus.util.grace.GracefulShutdown;

/**
 * Topic-side destination manager. Every subscription that selects a message gets it: the
 * non-durable ones (of consumers, and the shared ones), the durable ones, those standing for the
 * other brokers of a cluster, and the multicast one of a multicast topic. A message no
 * subscription takes is completed at once.
 */
public class TopicManager extends DestinationManager<JeusTopic, TopicMessageStoreAdaptor> {
    /**
     * Serializes every distribute call; it is also handed out through getDistributionLock.
     */
    private final Object distributionLock = new Object();
    /**
     * Holds both consumer subscriptions and shared subscription managers, so hasConsumers also
     * counts shared ones.
     */
    private final Map<Long, TopicSubscriptionManager> subscribers = new ConcurrentHashMap<Long, TopicSubscriptionManager>();
    private final Map<Long, TopicDurableSubscriptionManager> durableSubscribers = new ConcurrentHashMap<Long, TopicDurableSubscriptionManager>();
    /**
     * Keyed by client id, not by subscription id, unlike the other two maps.
     */
    private final Map<String, DistributedTopicSubscriptionManager> distributedSubscribers = new ConcurrentHashMap<String, DistributedTopicSubscriptionManager>();
    /**
     * Null unless the topic has a multicast address; it is not in getSubscriptions, so suspend,
     * resume, refresh and getJMSConsumers never reach it.
     */
    private final TopicMulticastSubscriptionManager multicastManager;

    public TopicManager(JeusTopic destination) {
        super(destination);
        initialize();
        multicastManager = (destination.getMulticastAddress() != null)
                ? new TopicMulticastSubscriptionManager(PersistenceStoreManager.getInstance().getDurableSubscriptionStore().createUniqueID(), this)
                : null;
    }

    @Override
    void initialize() {
        super.initialize();
        // Built after super.initialize(), so it receives the status store adaptor, order container
        // and stats as they stand after that call.
        transmitBroker = new TopicTransmitBroker(this, statusStoreAdaptor, globalOrderContainer, stats);
    }

    @Override
    protected TopicMessageStoreAdaptor createMessageStoreAdaptor() {
        return PersistenceStoreManager.getInstance().createTopicMessageStoreAdaptor(this);
    }

    @Override
    public Object getDistributionLock() {
        return distributionLock;
    }

    @Override
    void registerMBean(JMSResource parent) throws JMSException {
        bindDestination();
        try {
            resource = JMSTopicDestinationResource.createMBean(destination.getLocalName(), parent, this);
            JMSDestinationStatsHolder destStats = resource.getinitialStats();
            // consumerCount and usingBytes are taken from the MBean's stats holder, so later
            // increases and decreases act on those counters.
            stats.init(destStats);
            consumerCount = destStats.getConsumerCount();
            usingBytes = destStats.getUsingBytes();
        } catch (InstanceAlreadyExistsException e) {
            shutdown();
            throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._5, this, 11);
        }
    }

    @Override
    public boolean isQueue() {
        return false;
    }

    @Override
    protected boolean isDistributed(ServerMessage message) {
        // A message counts as distributed once at least one subscription message is attached to
        // it.
        return !message.getSubscriptionMessages().isEmpty();
    }

    @Override
    public boolean needPersistent(ServerMessage message) {
        // Non-persistent messages are stored too once the bytes in use pass the high mark: with a
        // mark of 1000 and 1200 in use, any message needs persistence.
        return message.isPersistent() || usingBytes.getCurrent() > destination.getHighMark();
    }

    /**
     * Each subscription that takes the message holds a reference to it before any of them gets
     * it (ARRIVED), so that none can complete it early.
     */
    @Override
    public boolean distribute(ServerMessage message) {
        synchronized (distributionLock) {
            // Records whether any subscription, or the multicast manager, took the message.
            boolean taken = false;
            // A message received from another broker has already reached the others, and the
            // subscriptions of the cluster (durable, shared) where it was published.
            for (TopicSubscriptionManager subscription : getSubscriptions())
                if (!message.isClusterReceived() || !(subscription instanceof TopicDurableSubscriptionManager || subscription instanceof SubscriptionSharing))
                    taken |= subscription.distribute(message);
            // The multicast manager is checked only for being distributable, not for a selector,
            // and gets its reference directly.
            if (multicastManager != null && multicastManager.isDistributable()) {
                SubscriptionMessage subscriptionMessage = new SubscriptionMessage(message, multicastManager);
                message.addSubscriptionMessage(subscriptionMessage);
                message.incrementReference();
                taken = true;
            }
            // DISTRIBUTED is raised before any ARRIVED and before COMPLETED.
            message.onMessageEvent(MessageEvent.DISTRIBUTED);
            // With no taker the message completes here; distribute returns true on every path.
            if (!taken) {
                message.onMessageEvent(MessageEvent.COMPLETED);
                return true;
            }
            // Trace: if subscriptions A and B take the message, both references are counted before
            // A's ARRIVED, so A's delivery leaves one reference and completeIfLast does not
            // complete it.
            for (SubscriptionMessage subscriptionMessage : message.getSubscriptionMessages())
                subscriptionMessage.onSubscriptionEvent(SubscriptionEvent.ARRIVED);
            return true;
        }
    }

    private List<TopicSubscriptionManager> getSubscriptions() {
        // Order is consumer and shared, then durable, then distributed; the concurrent maps allow
        // changes while copying, which may or may not appear.
        List<TopicSubscriptionManager> subscriptions = new ArrayList<TopicSubscriptionManager>(subscribers.values());
        subscriptions.addAll(durableSubscribers.values());
        subscriptions.addAll(distributedSubscribers.values());
        return subscriptions;
    }

    @Override
    SubscriptionManager addSubscriber(long consumerId, String selector, boolean noLocal) throws JMSException {
        TopicNonDurableSubscriptionManager<TopicSubscription> subscription =
                new TopicNonDurableSubscriptionManager<TopicSubscription>(consumerId, this, selector, noLocal);
        subscribers.put(subscription.getId(), subscription);
        // Only subscriptions added here raise the consumer count; shared managers added below do
        // not.
        consumerCount.increase();
        return subscription;
    }

    @Override
    void removeSubscriber(long consumerId) {
        // Decreases only when an entry was present, so a repeated removal does not lower the count
        // twice.
        if (subscribers.remove(consumerId) != null)
            consumerCount.decrease();
    }

    void addSharedSubscriptionManager(SharedSubscriptionManager manager) {
        subscribers.put(manager.getId(), manager);
    }

    void removeSharedSubscriptionManager(SharedSubscriptionManager manager) {
        // Taken out of the map first so later distribute calls skip it, then unregistered, then
        // shut down.
        subscribers.remove(manager.getId());
        SubscriptionUtil.removeSharedSubscriptionManager(manager);
        manager.shutdown(-1L);
    }

    void addDurableSubscriber(TopicDurableSubscriptionManager manager) {
        durableSubscribers.put(manager.getId(), manager);
    }

    public boolean hasDurableSubscriber() {
        return !durableSubscribers.isEmpty();
    }

    /**
     * With unsubscribe, the durable subscription is deleted (SubscriptionUtil checks that no
     * consumer and no transaction uses it); else the topic only forgets it.
     */
    void removeDurableSubscriber(long id, boolean unsubscribe) throws JMSException {
        // If the deletion throws, the exception leaves before the map entry is removed, so the
        // topic still holds the subscription.
        if (unsubscribe)
            SubscriptionUtil.removeDurableSubscription(id);
        durableSubscribers.remove(id);
    }

    void removeSharedDurableSubscription(SharedDurableSubscriptionManager manager) throws JMSException {
        removeDurableSubscriber(manager.getId(), true);
    }

    public void addDistributedTopicSubscriptionManager(String clientID, DistributedTopicSubscriptionManager manager) {
        // A second call with the same client id replaces the earlier entry.
        distributedSubscribers.put(clientID, manager);
    }

    public DistributedTopicSubscriptionManager getDistributedTopicSubscriptionManager(String clientID) {
        return distributedSubscribers.get(clientID);
    }

    /**
     * The subscription standing for the broker is deleted with its messages.
     */
    public void removeDistributedTopicSubscriptionManager(String clientID) {
        DistributedTopicSubscriptionManager manager = distributedSubscribers.remove(clientID);
        // An unknown client id is ignored.
        if (manager == null)
            return;
        try {
            SubscriptionUtil.removeDurableSubscription(manager.getId());
        } catch (JMSException e) {
            // When deletion fails the manager is still shut down; it has already left the map.
            manager.shutdown(-1L);
        }
    }

    @Override
    boolean hasConsumers() {
        // Durable and distributed subscriptions do not count here, only the consumer and shared
        // ones.
        return !subscribers.isEmpty();
    }

    @Override
    public List<AbstractConsumer> getJMSConsumers() {
        List<AbstractConsumer> consumers = new ArrayList<AbstractConsumer>();
        for (TopicSubscriptionManager subscription : getSubscriptions()) {
            AbstractConsumer consumer = subscription.getMessageConsumer();
            // Subscriptions with no current consumer are skipped.
            if (consumer != null)
                consumers.add(consumer);
        }
        return consumers;
    }

    @Override
    public void refresh() {
        for (TopicSubscriptionManager subscription : getSubscriptions())
            subscription.refresh();
    }

    /**
     * The topic keeps no message itself: its messages are held by the subscriptions.
     */
    @Override
    public int removeAllMessages() throws JMSException {
        return 0;
    }

    @Override
    public ServerMessage getMessage(MessageID messageID) {
        // Null for every id, since the topic holds no message by id.
        return null;
    }

    @Override
    public void suspendConsumption() throws JMSException {
        // The lock keeps a suspend fan-out and a resume fan-out from interleaving across
        // subscriptions.
        synchronized (consumptionSuspendLock) {
            super.suspendConsumption();
            for (TopicSubscriptionManager subscription : getSubscriptions())
                subscription.suspendConsumption();
        }
    }

    @Override
    public void resumeConsumption() throws JMSException {
        synchronized (consumptionSuspendLock) {
            super.resumeConsumption();
            for (TopicSubscriptionManager subscription : getSubscriptions())
                subscription.resumeConsumption();
        }
    }

    public void triggerRecovery() {
        // Outside a cluster there is nothing to recover.
        if (!JMSClusterManager.isInitialized())
            return;
        // The pending received messages are registered only when some are held.
        if (receivedQueue.getSize() > 0)
            JMSClusterManager.getInstance().getTransmitProtocol().registerPendingReceived(this);
        for (TopicDurableSubscriptionManager subscription : durableSubscribers.values())
            subscription.triggerRecovery();
    }

    @Override
    @GracefulShutdown
    public long postShutdown(long gracefulShutdownTime) {
        // Flagged first; then each subscription and the multicast manager shut down without
        // waiting, the transmit broker is unregistered by name and resources are cleared,
        // returning the given time unchanged.
        shutdowned.set(true);
        for (TopicSubscriptionManager subscription : getSubscriptions())
            subscription.shutdown(-1L);
        if (multicastManager != null)
            multicastManager.shutdown(-1L);
        TransmissionUtil.unregisterTransmitBroker(getDestinationName());
        clearResources();
        return gracefulShutdownTime;
    }

    @Override
    public String toString() {
        return "TM[" + getDestinationName() + ']';
    }
}
