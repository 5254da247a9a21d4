/*
 * Keeps a cached, per-selector list of JMS message ids for browsing a queue, and serves it in
 * pages and as single message lookups. Views are shared through a static map keyed by destination
 * name, manager hash and selector; each access moves the key to the back of an access-order list
 * and evicts views idle past the keep-alive time. A refresh drops local ids whose messages are
 * gone, appends newly selected local messages, and merges id lists broadcast back from other
 * cluster brokers. Ids of remote messages are mapped to their broker, so getMessage knows whether
 * to read locally or send a synchronous request to that broker. All per-view list state is guarded
 * by the browsedMessageList lock.
 */
package jeus.jms.server.util.queuebrowser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import javax.jms.InvalidSelectorException;
import javax.jms.JMSException;

import jeus.jms.common.JeusJMSProperties;
import jeus.jms.common.message.ClientMessage;
import jeus.jms.common.message.MessageContainer;
import jeus.jms.common.message.MessageID;
import jeus.jms.common.message.selector.MessageCheck;
import jeus.jms.common.util.JMSExceptionFactory;
import jeus.jms.common.util.JMSSyncRequest;
import jeus.jms.common.util.log.JeusMessage_JMSQueueBrowser;
import jeus.jms.server.availability.AvailabilityEntry;
import jeus.jms.server.availability.message.MessageWrapper;
import jeus.jms.server.cluster.JMSClusterProperties;
import jeus.jms.server.cluster.facility.impl.JMSClusterManager;
import jeus.jms.server.cluster.facility.impl.MultiSyncAggregator;
import jeus.jms.server.cluster.facility.message.BrowseQueueOnClusterMessage;
import jeus.jms.server.cluster.facility.message.BrowseMessageOnClusterMessage;
import jeus.jms.server.JMSEngine;
import jeus.jms.server.manager.QueueManager;
import jeus.jms.server.message.ServerMessage;
import jeus.util.logging.JeusLogger;
import jeus.util.ref.SoftHashMap;

public class QueueBrowserView {
    /**
     * logger for QueueBrowserView
     */
    private static JeusLogger logger = JeusLogger.getLogger(QueueBrowserView.class);

    /**
     * Selector string for this QueueBrowserView
     */
    private String selector;

    /**
     * A MessageCheck with which QueueBrowserView checks {@link ServerMessage}'s wanted.
     */
    private MessageCheck messageCheck;

    /**
     * QueueManager which is a base of view
     */
    private QueueManager localDestinationManager;

    /**
     * name of broker to which this QueueBrowserView belongs.
     */
    private String brokerName;

    /**
     * the time when this queue browser view was last accessed
     */
    private long lastAccessTime;

    /**
     * the jms message id of last local {@link ServerMessage} of browsed list
     */
    private String lastLocalMessageID = null;

    /**
     * map relationship between remote message and server which the message are located
     */
    private HashMap<String, String> remoteMessageServerMap = new HashMap<String, String>();

    /**
     * list of jms message ids collected from the local and remote servers, in FIFO order
     */
    private final LinkedList<String> browsedMessageList;

    /**
     * map from the selector key (destination name, destination manager hash and selector) to its QueueBrowserView
     */
    private static final SoftHashMap<String, QueueBrowserView> queueBrowserViewMap = new SoftHashMap<String, QueueBrowserView>();

    /**
     * Cache keys ordered from least to most recently accessed, each key held once; guarded by its
     * own lock and read only by updateAccessTime to find expired views at the front.
     */
    private static final LinkedList<String> viewAccessOrder = new LinkedList<String>();

    /**
     * Instances are built only through getQueueBrowserView; brokerName comes from the destination
     * and is used here only in log output.
     */
    private QueueBrowserView(String selector, MessageCheck messageCheck, QueueManager destinationManager) {
        this.selector = selector;
        this.messageCheck = messageCheck;
        this.localDestinationManager = destinationManager;

        this.browsedMessageList = new LinkedList<String>();
        this.brokerName = destinationManager.getDestination().getBrokerName();
        lastAccessTime = System.currentTimeMillis();
    }

    /**
     * Returns the cached view for this manager and selector, or builds, caches and returns a new
     * one; both paths refresh the access time, which may evict other expired views.
     */
    public static QueueBrowserView getQueueBrowserView(String selector, QueueManager destinationManager)
            throws InvalidSelectorException {
        // For destination "Q1", a manager hash of 123 and selector "x>1" the key is "Q1@123_x>1",
        // so the same selector on another manager instance gets its own view; a null selector is
        // concatenated as the text "null".
        String selectorKey = destinationManager.getDestinationName() + "@" + destinationManager.hashCode() + "_" +
                             selector;

        synchronized (queueBrowserViewMap) {
            // The key can be present while get still yields null, in which case a fresh view is
            // built and replaces the entry.
            if (queueBrowserViewMap.containsKey(selectorKey)) {
                QueueBrowserView view = queueBrowserViewMap.get(selectorKey);
                if (view != null) {
                    updateAccessTime(selectorKey, view);
                    return view;
                }
            }

            // Built before anything is put in the map, so if this construction throws, the cache
            // is left unchanged.
            MessageCheck messageCheck = new MessageCheck(selector);
            QueueBrowserView view = new QueueBrowserView(selector, messageCheck, destinationManager);

            queueBrowserViewMap.put(selectorKey, view);
            updateAccessTime(selectorKey, view);

            if (logger.isLoggable(JeusMessage_JMSQueueBrowser._1_LEVEL)) {
                logger.log(JeusMessage_JMSQueueBrowser._1_LEVEL, JeusMessage_JMSQueueBrowser._1, view);
            }

            return view;
        }
    }

    /**
     * Called while the caller holds the queueBrowserViewMap lock, so the map lock is always taken
     * before the viewAccessOrder lock.
     */
    private static void updateAccessTime(String selectorKey, QueueBrowserView view) {
        synchronized (viewAccessOrder) {
            view.lastAccessTime = System.currentTimeMillis();

            // Removing first keeps each key in the list once and puts the touched view at the
            // newest end.
            viewAccessOrder.remove(selectorKey);
            viewAccessOrder.addLast( selectorKey);

            // Evicts from the oldest end and stops at the first view still alive; with a
            // keep-alive of 60000 ms, a view last accessed at t=0 is evicted once the clock passes
            // 60000. The view just touched has lastAccessTime equal to now, so it stops the loop
            // if reached.
            while (!viewAccessOrder.isEmpty()) {
                String eldestViewName = viewAccessOrder.getFirst();
                QueueBrowserView eldestView = queueBrowserViewMap.get(eldestViewName);

                // The map no longer holds a view for this key, so only the stale key is dropped.
                if (eldestView == null) {
                    viewAccessOrder.remove(eldestViewName);
                } else if (((eldestView.lastAccessTime + JeusJMSProperties.QUEUE_BROWSER_CACHE_KEEP_ALIVE_TIME) < System.currentTimeMillis())) {
                    viewAccessOrder.remove(eldestViewName);
                    queueBrowserViewMap.remove(eldestViewName);
                } else {
                    break;
                }
            }
        }
    }

    /**
     * Returns the ids after messageID, or the whole list when messageID is not listed. Returns
     * null when messageID is the last entry. The result is a copy taken from browsedMessageList,
     * not a view backed by it.
     */
    public List<String> getBrowsedList(String messageID) throws JMSException {
        // The lock is held across the whole refresh, including the cluster broadcast, so
        // concurrent page requests on one view run one after another.
        synchronized (browsedMessageList) {
            // drop messages that no longer exist and keep the position of the previously browsed message
            int previousIndex = removeNotExistMessages(browsedMessageList.indexOf(messageID));

            getLocalMessageList();

            // Remote brokers are queried only when the cluster manager is started and knows at
            // least one broker name.
            if (JMSClusterManager.isStarted() && !JMSClusterManager.getInstance().getBrokerNames().isEmpty()) {
                requestMessageListToClustered();
            }

            if (logger.isLoggable(JeusMessage_JMSQueueBrowser._3_LEVEL)) {
                logger.log(JeusMessage_JMSQueueBrowser._3_LEVEL, JeusMessage_JMSQueueBrowser._3, this, browsedMessageList);
            }

            // An unknown or pruned position returns the whole list, as on the first call.
            if (previousIndex < 0) {
                return new ArrayList<String>(browsedMessageList);
            }

            // The caller already holds the newest entry, so null signals that there is nothing
            // newer.
            if (previousIndex == browsedMessageList.size()-1) {
                return null;
            }

            return new ArrayList<String>(browsedMessageList.subList(previousIndex + 1, browsedMessageList.size()));
        }
    }

    /**
     * Refreshes only local messages, with no cluster request, and returns the listed ids not
     * mapped to a remote broker, in list order.
     */
    public List<String> getLocalBrowsedList() {
        // The index argument and result do not matter here; the call is made only to prune
        // vanished local messages.
        removeNotExistMessages(0);
        getLocalMessageList();

        if (logger.isLoggable(JeusMessage_JMSQueueBrowser._3_LEVEL)) {
            logger.log(JeusMessage_JMSQueueBrowser._3_LEVEL, JeusMessage_JMSQueueBrowser._3, this, browsedMessageList);
        }

        List<String> browsedList = new ArrayList<String>();
        synchronized (browsedMessageList) {
            for (String msgID : browsedMessageList) {
                if(isLocalMessage(msgID)) {
                    browsedList.add(msgID);
                }
            }
        }

        if (logger.isLoggable(JeusMessage_JMSQueueBrowser._7_LEVEL)) {
            logger.log(JeusMessage_JMSQueueBrowser._7_LEVEL, JeusMessage_JMSQueueBrowser._7, browsedList, JMSEngine.getJMSEngine().getBrokerName());
        }

        return browsedList;
    }

    /**
     * Scans the manager's remaining messages, resuming just after the last selected local message,
     * and appends each selected id not already listed.
     */
    private void getLocalMessageList() {
        List<ServerMessage> localMessages = localDestinationManager.getRemainingMessageList();
        if (localMessages.isEmpty()) {
            return;
        }

        int startIdx = 0;
        ServerMessage previousMessage = null;

        // If the id cannot be parsed or looked up, previousMessage stays null and the scan
        // restarts from index 0.
        if (lastLocalMessageID != null) {
            try {
                previousMessage = localDestinationManager.getMessage(MessageID.parseMessageID(lastLocalMessageID));
            } catch (JMSException ignore) {
            }
        }

        // When the last selected message has left the remaining list, the scan starts at 0; the
        // contains check below keeps already listed ids from being added twice.
        if (previousMessage != null && localMessages.contains(previousMessage)) {
            startIdx = localMessages.indexOf(previousMessage) + 1;
        }

        ListIterator<ServerMessage> iterator = localMessages.listIterator(startIdx);

        while (iterator.hasNext()) {
            ServerMessage message = iterator.next();
            if (messageCheck.isSelected(message)) {
                if (logger.isLoggable(JeusMessage_JMSQueueBrowser._11_LEVEL)) {
                    logger.log(JeusMessage_JMSQueueBrowser._11_LEVEL, JeusMessage_JMSQueueBrowser._11, message);
                }

                String messageID = message.getJMSMessageID();

                synchronized (browsedMessageList) {
                    if (!browsedMessageList.contains(messageID)) {
                        if (logger.isLoggable(JeusMessage_JMSQueueBrowser._2_LEVEL)) {
                            logger.log(JeusMessage_JMSQueueBrowser._2_LEVEL, JeusMessage_JMSQueueBrowser._2, messageID, brokerName);
                        }

                        browsedMessageList.addLast(messageID);
                    }
                }

                // Updated even for ids already listed, so the next scan resumes after the newest
                // selected message seen.
                lastLocalMessageID = messageID;
            }
        }
    }

    /**
     * Removes local ids whose message is missing, not arrived or unparsable, and shifts
     * previousIndex so it still points at the same entry, or at the closest surviving entry before
     * it. A negative result is -1.
     */
    private int removeNotExistMessages(int previousIndex) {
        synchronized (browsedMessageList) {
            if (!browsedMessageList.isEmpty()) {
                Iterator<String> iterator = browsedMessageList.iterator();
                // current position of the iterated id in the list as it is being shrunk
                int position = -1;

                while (iterator.hasNext()) {
                    String id = iterator.next();
                    position++;
                    try {
                        // Remote ids are never checked here; they stay until getMessage finds them
                        // gone.
                        if (isLocalMessage(id)) {
                            ServerMessage message = localDestinationManager.getMessage(MessageID.parseMessageID(id));
                            if (message == null || !message.isArrived()) {
                                if (logger.isLoggable(JeusMessage_JMSQueueBrowser._8_LEVEL)) {
                                    logger.log(JeusMessage_JMSQueueBrowser._8_LEVEL, JeusMessage_JMSQueueBrowser._8, id);
                                }
                                iterator.remove();
                                remoteMessageServerMap.remove(id);

                                // Example: list [a,b,c,d] with previousIndex 2 (c). Removing a at
                                // position 0 makes it 1, still c; if c itself were removed at
                                // position 2 it would become 1, pointing at b. Removing the entry
                                // at index 0 when previousIndex is 0 yields -1.
                                if (previousIndex >= position) {
                                    previousIndex--;
                                }
                                // Stepping position back keeps it equal to the index of the next
                                // id in the shortened list.
                                position--;
                            }
                        }
                    } catch (JMSException e) {
                        if (logger.isLoggable(JeusMessage_JMSQueueBrowser._9_LEVEL)) {
                            logger.log(JeusMessage_JMSQueueBrowser._9_LEVEL, JeusMessage_JMSQueueBrowser._9, id, e);
                        }

                        // A parse or lookup failure removes the id exactly as a missing message
                        // does.
                        iterator.remove();
                        remoteMessageServerMap.remove(id);

                        if (previousIndex >= position) {
                            previousIndex--;
                        }
                        position--;
                    }
                }
            }

            return (previousIndex < 0) ? -1 : previousIndex;
        }
    }

    /**
     * request the message id list to other cluster server
     */
    private void requestMessageListToClustered() {
        // Asks every other broker for the ids it holds for this destination that match the same
        // selector.
        BrowseQueueOnClusterMessage message =
                new BrowseQueueOnClusterMessage(localDestinationManager.getClusterTargetInfo(), selector);
        AvailabilityEntry entry = JMSClusterManager.getInstance().getEntry();

        // Blocks up to STATUS_QUERY_TIMEOUT while replies are gathered; the aggregator holds
        // whatever arrived.
        MultiSyncAggregator aggregator =
                entry.broadcastClusterAndWaitAsyncRequest(message, JMSClusterProperties.STATUS_QUERY_TIMEOUT);

        Collection<MessageContainer> replies = aggregator.getAggregated();

        synchronized (browsedMessageList) {
            // The broker map is rebuilt from scratch on each refresh; the previous map only tells
            // which ids were already appended, so a known remote id keeps its place in the list.
            HashMap<String, String> oldRemoteMessageServerMap = remoteMessageServerMap;
            remoteMessageServerMap = new HashMap<String, String>();

            // With no replies the new map stays empty, and isLocalMessage then reports every
            // listed id as local.
            if (replies == null || replies.size() == 0) {
                return;
            }

            for (MessageContainer reply : replies) {
                BrowseQueueOnClusterMessage re = (BrowseQueueOnClusterMessage) reply;
                List<String> received = re.getMessageList();
                String brokerName = re.getBrokerName();

                // A reply without a broker name cannot be routed later, so its ids are skipped
                // entirely.
                if (brokerName == null) {
                    if (logger.isLoggable(JeusMessage_JMSQueueBrowser._6_LEVEL)) {
                        logger.log(JeusMessage_JMSQueueBrowser._6_LEVEL, JeusMessage_JMSQueueBrowser._6, re);
                    }
                    continue;
                }

                for (String messageID : received) {
                    remoteMessageServerMap.put(messageID, brokerName);
                    // Example: old map {m1}, reply [m1,m2] from broker B gives map {m1→B, m2→B}
                    // and appends only m2.
                    if (!oldRemoteMessageServerMap.containsKey(messageID)) {
                        browsedMessageList.addLast(messageID);
                    }
                }
            }
        }
    }

    /**
     * get message from browsedMessageList
     *
     * @param messageID
     *            jms message id of message to get
     * @return the judged message, if does not have then will return null
     * @throws JMSException
     *             if the message could not be got
     */
    public ClientMessage getMessage(String messageID) throws JMSException {
        // Returns a message only for ids in the browsed list; unlisted ids give null without
        // touching the list.
        ClientMessage message = null;
        synchronized (browsedMessageList) {
            if (browsedMessageList.contains(messageID)) {
                try {
                    String brokerName = remoteMessageServerMap.get(messageID);

                    // No broker entry means the id is treated as local and read from the local
                    // manager as a client copy.
                    if (brokerName == null) {
                        ServerMessage msg = localDestinationManager.getMessage(MessageID.parseMessageID(messageID));
                        message = (msg != null) ? msg.getClientMessageCopy() : null;
                    } else {
                        if (logger.isLoggable(JeusMessage_JMSQueueBrowser._4_LEVEL)) {
                            logger.log(JeusMessage_JMSQueueBrowser._4_LEVEL, JeusMessage_JMSQueueBrowser._4, messageID, brokerName);
                        }

                        message = requestMessageToClustered(messageID, brokerName);
                    }
                } catch (IOException e) {
                    if (logger.isLoggable(JeusMessage_JMSQueueBrowser._5_LEVEL)) {
                        logger.log(JeusMessage_JMSQueueBrowser._5_LEVEL, JeusMessage_JMSQueueBrowser._5, messageID, e);
                    }
                    // An IOException is logged and rethrown as a JMSException.
                    throw JMSExceptionFactory.createJMSException(e);
                } finally {
                    // The finally block also runs on a thrown exception, when message is still
                    // null, so a failed lookup drops the id as well.
                    if (message == null) {
                        // This means that it does not exist anymore.
                        browsedMessageList.remove(messageID);
                    }
                }
            }
        }

        return message;
    }

    /**
     * request outside message to outside server
     *
     * @param messageID
     *            jms message id of requested message
     * @param brokerName
     *            broker name of target outside server
     * @return the requested message
     * @throws JMSException
     *             if could not get requested message
     */
    private ClientMessage requestMessageToClustered(String messageID, String brokerName) throws JMSException {
        // A stopped cluster yields null, which makes getMessage drop the id from the list.
        if (!JMSClusterManager.isStarted()) {
            return null;
        }

        BrowseMessageOnClusterMessage message =
                new BrowseMessageOnClusterMessage(localDestinationManager.getClusterTargetInfo(),
                                                         selector, messageID);
        AvailabilityEntry entry = JMSClusterManager.getInstance().getEntry();
        // The request is wrapped for delivery to the named broker only and sent synchronously.
        JMSSyncRequest request = entry.sendSyncRequest(MessageWrapper.wrapForServer(message, brokerName));
        BrowseMessageOnClusterMessage reply =
                (BrowseMessageOnClusterMessage) request.waitReply(JeusJMSProperties.DEFAULT_REQUEST_BLOCKING_TIME / 2);

        // An exception carried in the reply is rethrown, so getMessage's finally removes the id.
        JMSException ex = reply.getException();
        if (ex != null) {
            if (logger.isLoggable(JeusMessage_JMSQueueBrowser._10_LEVEL)) {
                logger.log(JeusMessage_JMSQueueBrowser._10_LEVEL, JeusMessage_JMSQueueBrowser._10, messageID, brokerName, ex);
            }

            throw ex;
        }

        return reply.getMessage();
    }

    /**
     * Any id without a broker entry counts as local, including ids from a refresh whose cluster
     * request got no replies.
     */
    private boolean isLocalMessage(String messageID) {
        return !remoteMessageServerMap.containsKey(messageID);
    }

    @Override
    public String toString() {
        // Uses the same destination, hash and selector format as the cache key in
        // getQueueBrowserView.
        return "QBView[" + localDestinationManager.getDestinationName() + "@" + localDestinationManager.hashCode() + "_" + selector + "]";
    }
}
