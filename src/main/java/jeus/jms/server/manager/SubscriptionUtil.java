/*
 * Keeps static registries of this server's subscription managers and creates, finds and removes
 * them. `subscribers` holds every manager by numeric id, durable ones included. `durables` holds
 * durable managers by client ID and durable name, and `shareds` holds shared non-durable managers
 * by client ID and name. Creation draws an id from the durable subscription store, builds the
 * manager, registers it with its destination manager and then puts it in the maps. Durable
 * subscriptions are also inserted into the store first. Most public creating and removing paths
 * refuse to work while the JMS engine is suspended. Mutating paths lock on this class, so lookups
 * and inserts under one identity are atomic.
 */
package jeus.jms.server.manager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.jms.JMSException;

import jeus.descriptor.JEUSConfigurationRoot;
import jeus.jms.common.util.JMSExceptionFactory;
import jeus.jms.common.util.log.JeusMessage_JMS;
import jeus.jms.common.util.log.JeusMessage_JMS5;
import jeus.jms.common.util.log.LogUtils;
import jeus.jms.server.JMSEngine;
import jeus.jms.server.cluster.JMSClusterProperties;
import jeus.jms.server.cluster.facility.impl.JMSClusterManager;
import jeus.jms.server.config.DurableSubscriptionIdentity;
import jeus.jms.server.config.SubscriptionIdentity;
import jeus.jms.server.store.DurableSubscriptionStore;
import jeus.jms.server.store.MessageStore;
import jeus.jms.server.store.PersistenceStoreManager;
import jeus.util.logging.JeusLogger;
import jeus.xml.binding.jeusDD.DurableSubscriberType;
import jeus.xml.binding.jeusDD.DurableSubscriptionType;
import jeus.xml.binding.jeusDD.JmsServerType;
import jeus.xml.binding.jeusDD.MessageSortType;

/**
 * Keeps track of the non-durable and durable subscriptions of the server.
 */
public class SubscriptionUtil {
    protected static final JeusLogger logger = LogUtils.getLogger(SubscriptionUtil.class);

    /**
     * Every registered manager by its id. This includes durable and shared-durable managers,
     * because `addDurableSubscriptionManager` puts each of them here too. So
     * `getSubscriptionManager(id)` reaches all kinds.
     */
    private static ConcurrentMap<Long, SubscriptionManager> subscribers;
    /**
     * Durable managers keyed by client ID and durable name. A durable manager lives in this map
     * and in `subscribers`, and `removeDurableSubscription` drops it from both.
     */
    private static ConcurrentMap<DurableSubscriptionIdentity, TopicDurableSubscriptionManager> durables;
    /**
     * Shared non-durable subscriptions, keyed by their client ID and subscription name.
     */
    private static ConcurrentMap<SubscriptionIdentity, SharedSubscriptionManager> shareds;

    static {
        // The maps are created once at class load. `shutdown` empties them rather than replacing
        // them, so later calls after a restart still find valid maps.
        subscribers = new ConcurrentHashMap<>();
        durables = new ConcurrentHashMap<>();
        shareds = new ConcurrentHashMap<>();
    }

    /**
     * Intentionally empty, since the maps already exist from the static block.
     */
    public static void init() {
    }

    /**
     * Only empties the three maps. The stores, the destination managers and the managers
     * themselves are not touched here.
     */
    public static void shutdown() {
        subscribers.clear();
        durables.clear();
        shareds.clear();
    }

    /**
     * A plain non-durable subscription. Its id comes from the durable subscription store's
     * sequence, the same one durable subscriptions use, so entries in `subscribers` share one id
     * space. The destination manager builds the manager, and it is then put under that id.
     */
    public static SubscriptionManager addSubscription(
            DestinationManager destinationManager, 
            String selector,
            boolean noLocal) throws JMSException {
        if (JMSEngine.getJMSEngine().isSuspended())
            throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._10001);

        DurableSubscriptionStore store = PersistenceStoreManager.getInstance().getDurableSubscriptionStore();
        SubscriptionManager subscriptionManager = destinationManager.addSubscriber(store.createUniqueID(), selector, noLocal);

        addNonDurableSubscription(subscriptionManager);
        return subscriptionManager;
    }

    /**
     * A consumer's subscription. For a shared one (of a topic) it is the consumer's inner
     * subscription of the shared subscription of the client ID and name, made unless it exists.
     */
    public static DispatchableSubscriptionManager addSubscription(DestinationManager destinationManager, String clientID,
            String subscriptionName, String selector, boolean shared, boolean noLocal) throws JMSException {
        // Non-shared consumers get a plain subscription. The cast requires that the destination
        // manager returns a dispatchable manager.
        if (!shared)
            return (DispatchableSubscriptionManager) addSubscription(destinationManager, selector, noLocal);
        if (JMSEngine.getJMSEngine().isSuspended())
            throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._10001);
        // Shared subscriptions exist only for topics, so a non-topic destination manager fails
        // this cast with a ClassCastException.
        TopicManager topicManager = (TopicManager) destinationManager;
        // The shared subscription is found or made first, and then this consumer's own inner
        // subscription is attached to it.
        return addInnerSubscription(addSharedSubscription(topicManager, clientID, subscriptionName, selector, noLocal),
                topicManager, selector, noLocal);
    }

    /**
     * Each consumer of a shared subscription gets its own id and inner manager. The inner manager
     * is added to the sharing object and to `subscribers`, so `removeSubscription(id)` and
     * `getSubscriptionManager(id)` find it like any other consumer.
     */
    private static InnerSubscriptionManager addInnerSubscription(SubscriptionSharing sharing, TopicManager topicManager,
            String selector, boolean noLocal) throws JMSException {
        long id = PersistenceStoreManager.getInstance().getDurableSubscriptionStore().createUniqueID();
        InnerSubscriptionManager inner = new InnerSubscriptionManager(sharing, id, topicManager, selector, noLocal);
        sharing.addSubscriptionManager(inner);
        addNonDurableSubscription(inner);
        return inner;
    }

    /**
     * Synchronized on the class, so the check and the insert are atomic: two consumers arriving at
     * once with the same client ID and name share one manager. Once a manager exists, the
     * selector, noLocal and topic of later callers are ignored. For example, a first call with
     * selector "a>1" and a second with "a>2" both get the "a>1" manager.
     */
    public static synchronized SharedSubscriptionManager addSharedSubscription(TopicManager topicManager, String clientID,
            String subscriptionName, String selector, boolean noLocal) throws JMSException {
        SubscriptionIdentity identity = new SubscriptionIdentity(clientID, subscriptionName);
        SharedSubscriptionManager manager = shareds.get(identity);
        if (manager == null) {
            long id = PersistenceStoreManager.getInstance().getDurableSubscriptionStore().createUniqueID();
            manager = new SharedSubscriptionManager<TopicSharedSubscription>(
                    new TopicSharedSubscription(id, topicManager, clientID, subscriptionName, selector, noLocal));
            shareds.put(identity, manager);
            topicManager.addSharedSubscriptionManager(manager);
            addNonDurableSubscription(manager);
        }
        return manager;
    }

    /**
     * Returns null when no shared subscription exists under the identity.
     */
    public static SharedSubscriptionManager getSharedSubscriptionManager(SubscriptionIdentity identity) {
        return shareds.get(identity);
    }

    static void removeSharedSubscriptionManager(SharedSubscriptionManager manager) {
        // The map key is taken back from the manager's subscription, which must be a
        // `TopicIdentifiedSubscription` for this cast.
        shareds.remove(((TopicIdentifiedSubscription) manager.getSubscription()).getIdentity());
    }

    /**
     * Makes here a durable or shared subscription that another cluster member knows, unless it
     * exists.
     */
    public static void addTopicSubscriptionIfAbsent(TopicIdentifiedSubscription subscription) throws JMSException {
        // A durable subscription that already exists here is left as it is. A shared durable one
        // is made through the shared path and a plain durable one without sorting. A non-durable
        // shared subscription relies on `addSharedSubscription` returning the existing manager. A
        // non-durable, non-shared subscription makes nothing.
        TopicManager topicManager = DestinationUtil.getLocalTopicManager(subscription.getTopicName());
        if (subscription.isDurable()) {
            if (checkDurableSubscription(subscription.getClientID(), subscription.getSubscriptionName()))
                return;
            if (subscription.isShared())
                addSharedDurableSubscription(topicManager, subscription.getClientID(), subscription.getSubscriptionName(),
                        subscription.getSelector(), subscription.isNoLocal());
            else
                addDurableSubscription(topicManager, subscription.getClientID(), subscription.getSubscriptionName(),
                        subscription.getSelector(), subscription.isNoLocal(), null, null, null);
        } else if (subscription.isShared()) {
            addSharedSubscription(topicManager, subscription.getClientID(), subscription.getSubscriptionName(),
                    subscription.getSelector(), subscription.isNoLocal());
        }
    }

    /**
     * A configured durable subscription (with its selector, no sort), shared or not.
     */
    public static TopicDurableSubscriptionManager addDurableSubscription(DurableSubscriptionType subscription) throws JMSException {
        // noLocal is always false on this path.
        TopicManager topicManager = DestinationUtil.getLocalTopicManager(subscription.getDestinationName());
        if (subscription.isShared())
            return addSharedDurableSubscription(topicManager, subscription.getClientId(), subscription.getName(),
                    subscription.getMessageSelector(), false);
        return addDurableSubscription(topicManager, subscription.getClientId(), subscription.getName(),
                subscription.getMessageSelector(), false, null, null, null);
    }

    /**
     * A durable subscription of the configuration.
     */
    public static DurableSubscriptionType createDurableSubscriptionType(String clientID, String name, boolean shared,
            String destinationName) {
        // Only the client ID, name, shared flag and destination are set; the selector stays unset.
        DurableSubscriptionType subscription = new DurableSubscriptionType();
        subscription.setClientId(clientID);
        subscription.setName(name);
        subscription.setShared(shared);
        subscription.setDestinationName(destinationName);
        return subscription;
    }

    /**
     * A non-shared durable subscription is made or reattached as below. For a shared one it is the
     * consumer's inner subscription of the shared durable subscription, made unless it exists; the
     * order of a cluster (clusterOrder), which no consumer stands behind, makes only the shared one.
     */
    public static DispatchableSubscriptionManager addDurableSubscription(TopicManager topicManager, String clientID,
            String durableName, String selector, boolean shared, boolean clusterOrder, boolean noLocal, String direction,
            String key, String type) throws JMSException {
        // clusterOrder only matters for shared subscriptions. A non-shared call goes to the
        // unsorted or sorted durable path with direction, key and type.
        if (!shared)
            return addDurableSubscription(topicManager, clientID, durableName, selector, noLocal, direction, key, type);
        if (JMSEngine.getJMSEngine().isSuspended())
            throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._10001);
        SharedDurableSubscriptionManager sharedManager = addSharedDurableSubscription(topicManager, clientID, durableName, selector, noLocal);
        // With clusterOrder the shared durable manager itself is returned. Otherwise a new inner
        // subscription for the consumer is attached to it.
        return clusterOrder ? sharedManager : addInnerSubscription(sharedManager, topicManager, selector, noLocal);
    }

    private static SharedDurableSubscriptionManager addSharedDurableSubscription(TopicManager topicManager,
            String clientID, String durableName, String selector, boolean noLocal) throws JMSException {
        // Locks the same monitor as the static synchronized methods, so this cannot interleave
        // with the non-shared durable path for the same identity.
        synchronized (SubscriptionUtil.class) {
            TopicDurableSubscriptionManager subscriptionManager = getDurableSubscriptionManager(clientID, durableName);
            // An existing shared durable subscription is reused as is, whatever selector or
            // noLocal this call carries.
            if (subscriptionManager instanceof SharedDurableSubscriptionManager)
                return (SharedDurableSubscriptionManager) subscriptionManager;
            // A non-shared durable subscription already holding the same client ID and name blocks
            // the shared one, and the call fails with its identity.
            if (subscriptionManager != null)
                throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._6339, subscriptionManager.getSubscription().getIdentity());
            DurableSubscriptionStore store = PersistenceStoreManager.getInstance().getDurableSubscriptionStore();
            MessageStore messageStore = PersistenceStoreManager.getInstance().getMessageStore();
            // The subscription id comes from the durable subscription store. The initial least
            // valid ID is a new id from the message store. The subscription starts valid and not
            // recovered.
            TopicDurableSubscription subscription = new TopicDurableSubscription(store.createUniqueID(), topicManager,
                    clientID, durableName, selector, noLocal, true, messageStore.createUniqueID(), false);
            SharedDurableSubscriptionManager sharedManager = new SharedDurableSubscriptionManager(subscription);
            // Persisted before the topic and the maps learn about it.
            store.insert(subscription);
            topicManager.addDurableSubscriber(sharedManager);
            addDurableSubscriptionManager(sharedManager);
            return sharedManager;
        }
    }

    /**
     * Resolves the configured message sort by name, then creates or reattaches the durable
     * subscription with noLocal false.
     */
    public static TopicDurableSubscriptionManager addDurableSubscription(DurableSubscriberType subscription) throws JMSException {
        if (JMSEngine.getJMSEngine().isSuspended())
            throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._10001);

        TopicManager topicManager = DestinationUtil.getLocalTopicManager(subscription.getDestinationName());

        String sortName = subscription.getMessageSort();
        JmsServerType jmsServerType = JEUSConfigurationRoot.getInstance().getJMSEngineDescriptor();
        List<MessageSortType> sorts = jmsServerType.getMessageSort();

        // The first sort whose name equals the subscriber's sort name wins. If no sort matches,
        // including when the sort name is null, the subscription is made unsorted.
        for (MessageSortType sort : sorts) {
            if (sort.getName().equals(sortName)) {
                // The key type defaults to "String" when the sort does not set one.
                String keyType = sort.isSetType() ? sort.getType().value() : "String";
                return addDurableSubscription(topicManager, subscription.getClientId(), subscription.getName(),
                        subscription.getMessageSelector(), false, sort.getDirection().value(), sort.getKey(),
                        keyType);
            }
        }
        return addDurableSubscription(topicManager, subscription.getClientId(), subscription.getName(),
                subscription.getMessageSelector(), false, null, null, null);
    }

    /**
     * If a durable subscription exists for the client ID and name on the same destination with an
     * equal selector, the consumer is attached to it and it is returned unchanged. A different
     * noLocal, direction, key or type does not cause it to be replaced. Otherwise any old one is
     * unsubscribed and a new one is built and persisted.
     */
    public static synchronized TopicDurableSubscriptionManager addDurableSubscription(
            TopicManager topicManager, 
            String clientID,
            String durableName, 
            String selector, 
            boolean noLocal, 
            String direction, 
            String key,
            String type) throws JMSException {
        if (JMSEngine.getJMSEngine().isSuspended()) 
            throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._10001);

        TopicDurableSubscriptionManager subscriptionManager = getDurableSubscriptionManager(clientID, durableName);
        if (subscriptionManager != null) {
            if (LogUtils.isLoggable(logger, JeusMessage_JMS5._6541_LEVEL))
                LogUtils.log(logger, JeusMessage_JMS5._6541_LEVEL, JeusMessage_JMS5._6541, new Object[]{subscriptionManager, clientID, durableName});

            TopicDurableSubscription subscription = subscriptionManager.getSubscription();
            // A changed topic or selector ends the old subscription. For example, an existing
            // selector "a>1" and a new one "a>2" leads to unsubscribing, then falling through to
            // create a new subscription.
            if (!subscription.getDestination().equals(topicManager.getDestination()) || !subscription.isSelectorEquals(selector))
                unsubscribe(clientID, durableName);
            else {
                subscriptionManager.attachConsumer(noLocal);
                return subscriptionManager;
            }
        }
        if (LogUtils.isLoggable(logger, JeusMessage_JMS5._6542_LEVEL))
            LogUtils.log(logger, JeusMessage_JMS5._6542_LEVEL, JeusMessage_JMS5._6542, new Object[]{clientID, durableName});

        TopicDurableSubscription subscription;
        DurableSubscriptionStore store = PersistenceStoreManager.getInstance().getDurableSubscriptionStore();
        MessageStore messageStore = PersistenceStoreManager.getInstance().getMessageStore();

        // With no direction the subscription is unsorted. Otherwise it is sorted, and ascending is
        // true only for the exact string "ascending"; any other value, such as "descending", gives
        // descending order.
        if (direction == null)
            subscription = new TopicDurableSubscription(store.createUniqueID(), topicManager, clientID, durableName, selector, noLocal, true, messageStore.createUniqueID(), false);
        else
            subscription = new TopicDurableSubscription(store.createUniqueID(), topicManager, clientID, durableName, selector, noLocal, true, messageStore.createUniqueID(), false, direction.equals("ascending"), key, type);

        subscriptionManager = new TopicDurableSubscriptionManager(subscription);
        // Order matters: store insert, then topic registration, then the maps.
        store.insert(subscription);
        topicManager.addDurableSubscriber(subscriptionManager);

        addDurableSubscriptionManager(subscriptionManager);
        return subscriptionManager;
    }

    public static DistributedTopicSubscriptionManager addDistributedTopicSubscription(
            String brokerName, 
            TopicManager topicManager, 
            String clientID, 
            String durableName) throws JMSException {
        if (JMSEngine.getJMSEngine().isSuspended()) 
            throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._10001);

        TopicDurableSubscription subscription;
        DurableSubscriptionStore store = PersistenceStoreManager.getInstance().getDurableSubscriptionStore();
        MessageStore messageStore = PersistenceStoreManager.getInstance().getMessageStore();
        // Distributed subscriptions have no selector, noLocal true, start valid and not recovered,
        // and take the next message-store id as their least valid ID.
        subscription = new TopicDurableSubscription(store.createUniqueID(), topicManager, clientID, durableName, null, true, true, messageStore.createUniqueID(), false);

        DistributedTopicSubscriptionManager subscriptionManager = new DistributedTopicSubscriptionManager(brokerName, subscription);
        store.insert(subscription);
        // Registered on the topic under the client ID.
        topicManager.addDistributedTopicSubscriptionManager(subscription.getClientID(), subscriptionManager);

        // Insertion into both maps is put-if-absent, so an entry already held under the same
        // identity or id stays in place.
        addDurableSubscriptionManager(subscriptionManager);
        return subscriptionManager;
    }

    public static void removeDistributedTopicSubscription(TopicManager topicManager, String clientID) {
        // Changes only the topic manager's map; the entries in `durables` and `subscribers` stay.
        topicManager.removeDistributedTopicSubscriptionManager(clientID);
    }

    public static void removeUnnecessaryDistributedTopicSubscriptionManagers() throws JMSException {
        // The loop walks a copy of the keys, so unsubscribing can change `durables` while it runs.
        DurableSubscriptionIdentity[] identityList = durables.keySet().toArray(new DurableSubscriptionIdentity[durables.size()]);

        // In a cluster, a distributed subscription is kept only while its client ID is still one
        // of the cluster's broker names. Without a cluster, every subscription with the
        // distributed prefix is unsubscribed.
        if (JMSClusterManager.isInitialized()) {
            for (DurableSubscriptionIdentity identity : identityList) {
                if (identity.getDurableName().startsWith(JMSClusterProperties.DISTRIBUTED_TOPIC_SUBSCRIPTION_DURABLE_NAME_PREFIX) &&
                        !JMSClusterManager.getInstance().getBrokerNames().contains(identity.getClientID())) {
                    if (LogUtils.isLoggable(logger, JeusMessage_JMS5._6546_LEVEL))
                        LogUtils.log(logger, JeusMessage_JMS5._6546_LEVEL, JeusMessage_JMS5._6546, identity.getClientID());

                    unsubscribe(identity.getClientID(), identity.getDurableName());
                }
            }
        } else {
            for (DurableSubscriptionIdentity identity : identityList) {
                if (identity.getDurableName().startsWith(JMSClusterProperties.DISTRIBUTED_TOPIC_SUBSCRIPTION_DURABLE_NAME_PREFIX)) {
                    if (LogUtils.isLoggable(logger, JeusMessage_JMS5._6546_LEVEL))
                        LogUtils.log(logger, JeusMessage_JMS5._6546_LEVEL, JeusMessage_JMS5._6546, identity.getClientID());

                    unsubscribe(identity.getClientID(), identity.getDurableName());
                }
            }
        }
    }

    /**
     * Registers a durable subscription read back from the store and reports whether it was taken.
     * Distributed ones (by name prefix) are refused without a cluster. They are put in the maps
     * first and attached to the topic only if both map inserts were new, so a duplicate identity
     * or id returns false. Ordinary ones are attached to the topic and then put in the maps, and
     * true is returned whatever the map inserts did. A JMSException on either path yields false.
     */
    public static boolean restoredDurableSubscription(TopicDurableSubscription subscription) throws JMSException {
        try {
            if (subscription.getDurableName().startsWith(JMSClusterProperties.DISTRIBUTED_TOPIC_SUBSCRIPTION_DURABLE_NAME_PREFIX)) {
                if (!JMSClusterManager.isInitialized())
                    return false;

                TopicDurableSubscriptionManager subscriptionManager = new DistributedTopicSubscriptionManager(subscription.getClientID(), subscription);
                if (addDurableSubscriptionManager(subscriptionManager)) {
                    subscription.getDestinationManager().addDistributedTopicSubscriptionManager(subscription.getClientID(), (DistributedTopicSubscriptionManager) subscriptionManager);
                    return true;
                } else {
                    return false;
                }
            } else {
                TopicDurableSubscriptionManager subscriptionManager = new TopicDurableSubscriptionManager(subscription);
                subscription.getDestinationManager().addDurableSubscriber(subscriptionManager);
                addDurableSubscriptionManager(subscriptionManager);
                return true;
            }
        } catch (JMSException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Null client ID and null durable name are rejected before any lookup. An unknown pair throws
     * rather than being ignored. The removal itself is done by the manager.
     */
    public static void unsubscribe(String clientID, String durableName) throws JMSException {
        if (clientID == null)
            throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._6335);

        if (durableName == null)
            throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._6336);

        if (LogUtils.isLoggable(logger, JeusMessage_JMS5._6543_LEVEL))
            LogUtils.log(logger, JeusMessage_JMS5._6543_LEVEL, JeusMessage_JMS5._6543, new Object[]{clientID, durableName});

        TopicDurableSubscriptionManager subscriptionManager = getDurableSubscriptionManager(clientID, durableName);
        if (subscriptionManager == null)
            throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._6337, clientID, durableName, 3);

        subscriptionManager.unsubscribe();
    }

    /**
     * Clears the messages of one durable subscription but keeps the subscription. An unknown
     * client ID and name pair throws.
     */
    public static synchronized void removeAllMessage(String clientID, String durableName) throws JMSException {
        if (JMSEngine.getJMSEngine().isSuspended())
            throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._10001);

        if (LogUtils.isLoggable(logger, JeusMessage_JMS5._6544_LEVEL))
            LogUtils.log(logger, JeusMessage_JMS5._6544_LEVEL, JeusMessage_JMS5._6544, new Object[]{clientID, durableName});

        TopicDurableSubscriptionManager subscriptionManager = getDurableSubscriptionManager(clientID, durableName);
        if (subscriptionManager == null)
            throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._6337, clientID, durableName, 3);

        subscriptionManager.removeAllMessages();
    }

    public static synchronized SubscriptionManager removeSubscription(long id) {
        // Removes only from `subscribers`; a durable manager under this id would stay in
        // `durables`.
        return removeNonDurable(id);
    }

    /**
     * An unknown id throws from `getSubscriptionManager`. A known non-durable id is returned
     * without being removed.
     */
    public static synchronized SubscriptionManager removeDurableSubscription(long id) throws JMSException {
        if (JMSEngine.getJMSEngine().isSuspended()) 
            throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._10001);

        SubscriptionManager subscriptionManager = getSubscriptionManager(id);
        if (subscriptionManager != null && subscriptionManager.isDurable()) {
            TopicDurableSubscriptionManager manager = (TopicDurableSubscriptionManager) subscriptionManager;
            // Both checks run before anything is changed, so if either throws, the subscription is
            // left as it was.
            manager.checkConsumer();
            manager.checkTransactionInProgress();

            TopicDurableSubscription subscription = manager.getSubscription();
            // The subscription is marked invalid and given a fresh least valid ID from the message
            // store. This is written to the store before its messages are removed and its record
            // deleted.
            subscription.setValid(false);
            subscription.setLeastValidID(PersistenceStoreManager.getInstance().getMessageStore().createUniqueID());
            DurableSubscriptionStore store = PersistenceStoreManager.getInstance().getDurableSubscriptionStore();
            store.update(subscription);

            manager.removeAllMessages();
            store.delete(manager.getSubscription());
            manager.shutdown(-1L);

            // After the manager is shut down, it is dropped from both maps by identity and by id.
            durables.remove(manager.getSubscription().getIdentity());
            subscribers.remove(manager.getId());
        }
        return subscriptionManager;
    }

    /**
     * With unsubscribe, the durable subscription also leaves its topic.
     */
    public static SubscriptionManager removeDurableSubscription(long id, boolean unsubscribe) throws JMSException {
        // With unsubscribe, a durable subscription is removed through its topic, and this method
        // changes no map itself. Otherwise it takes the same path as the one-argument overload.
        SubscriptionManager subscriptionManager = getSubscriptionManager(id);
        if (unsubscribe && subscriptionManager.isDurable()) {
            ((TopicManager) subscriptionManager.getDestinationManager()).removeDurableSubscriber(id, true);
            return subscriptionManager;
        }
        return removeDurableSubscription(id);
    }

    /**
     * Never returns null; an unknown id throws a JMSException with the id as text.
     */
    public static synchronized SubscriptionManager getSubscriptionManager(long id) throws JMSException {
        SubscriptionManager subscriptionManager = subscribers.get(id);
        if (subscriptionManager == null)
            throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._6338, String.valueOf(id), 3);

        return subscriptionManager;
    }

    //synchronized 로 해서 같이 들어갈 수 없도록.
    private static synchronized boolean addDurableSubscriptionManager(TopicDurableSubscriptionManager manager) {
        // Returns true only when both inserts are new. If the identity is already in `durables`,
        // the evaluation stops short and `subscribers` is not touched. If the identity is new but
        // the id is taken, the `durables` entry stays and false is returned.
        return durables.putIfAbsent(manager.getSubscription().getIdentity(), manager) == null &&
                subscribers.putIfAbsent(manager.getId(), manager) == null;
    }

    public static synchronized TopicDurableSubscriptionManager getDurableSubscriptionManager(SubscriptionIdentity identity) {
        return durables.get(identity);
    }

    public static synchronized TopicDurableSubscriptionManager getDurableSubscriptionManager(String clientID, String durableName) {
        return getDurableSubscriptionManager(new DurableSubscriptionIdentity(clientID, durableName));
    }

    /**
     * Returns a snapshot array, so callers can iterate while the map changes.
     */
    public static synchronized TopicDurableSubscriptionManager[] getDurableSubscriptionManagers() {
        return durables.values().toArray(new TopicDurableSubscriptionManager[durables.size()]);
    }

    private static synchronized SubscriptionManager addNonDurableSubscription(SubscriptionManager manager) {
        // `put`, not putIfAbsent: a manager already under the same id is replaced and returned.
        return subscribers.put(manager.getId(), manager);
    }

    private static synchronized SubscriptionManager removeNonDurable(long id) {
        return subscribers.remove(id);
    }

    public static synchronized boolean checkDurableSubscription(String clientID, String durableName) {
        // True only for a durable (or shared durable) subscription; shared non-durable ones are
        // held elsewhere.
        return durables.containsKey(new DurableSubscriptionIdentity(clientID, durableName));
    }

    public static synchronized List<String> getDigest() {
        List<String> result = new ArrayList<>();
        // One line per entry in `subscribers`, so durable managers appear here as well.
        for (SubscriptionManager manager : subscribers.values()) {
            result.add(manager.toString());
        }
        return result;
    }

}
