/*
 * Coordinates durable and shared topic subscriptions across the cluster through the master server
 * and tracks, per subscription, the latest active or inactive status reported by each server. A
 * create or unsubscribe starts with sendTriggerRequest, which sends a TRIGGER to the master. The
 * master applies the order itself, rebroadcasts it as an ORDER to the other booted servers, and
 * aggregates their replies into one success or failure. Status changes flow from
 * notifySubscriptionStatus to the master, which stores them, relays them and unsubscribes a
 * non-durable subscription everywhere once no server reports it active. Cache sync mirrors the
 * client-id handshake: an empty message asks the master for its map, and a non-empty one carries
 * it back.
 */
package jeus.jms.server.cluster.facility.impl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.jms.JMSException;

import jeus.jms.common.message.MessageContainer;
import jeus.jms.common.message.admin.AdminMessage;
import jeus.jms.common.message.admin.CreateConsumerMessage;
import jeus.jms.common.message.admin.UnsubscribeMessage;
import jeus.jms.common.util.log.JeusMessage_JMSCluster;
import jeus.jms.server.JMSEngine;
import jeus.jms.server.availability.AvailabilityEntry;
import jeus.jms.server.availability.message.MessageWrapper;
import jeus.jms.server.cluster.JMSClusterProperties;
import jeus.jms.server.cluster.facility.ClusterSubscriptionStatus;
import jeus.jms.server.cluster.facility.SubscriptionProtocol;
import jeus.jms.server.cluster.facility.message.SharedSubscriptionUnsubscribeMessage;
import jeus.jms.server.cluster.facility.message.SubscriptionInfoSyncCacheMessage;
import jeus.jms.server.cluster.facility.message.SubscriptionReplyMessage;
import jeus.jms.server.cluster.facility.message.SubscriptionRequestMessage;
import jeus.jms.server.cluster.facility.message.SubscriptionStatusUpdateMessage;
import jeus.jms.server.config.JMSConfig;
import jeus.jms.server.config.SubscriptionIdentity;
import jeus.jms.server.manager.DestinationUtil;
import jeus.jms.server.manager.SharedSubscriptionManager;
import jeus.jms.server.manager.SubscriptionUtil;
import jeus.jms.server.manager.TopicIdentifiedSubscription;
import jeus.jms.server.manager.TopicManager;
import jeus.util.logging.JeusLogger;

public class JMSClusterSubscriptionManager implements SubscriptionProtocol {
	private static final JeusLogger logger = JeusLogger.getLogger(JMSClusterSubscriptionManager.class);

	/**
	 * The outer key is the subscription, and the inner map holds server name to that server's
	 * newest status. Only the outer map is concurrent; the inner maps are plain HashMaps.
	 */
	private static final Map<TopicIdentifiedSubscription, Map<String, ClusterSubscriptionStatus>> subscriptionStatusMap = 
		new ConcurrentHashMap<TopicIdentifiedSubscription, Map<String, ClusterSubscriptionStatus>>();
	
	/**
	 * Package-private, so instances are created only from within this package.
	 */
	JMSClusterSubscriptionManager() {
	}

	/**
	 * True as soon as one server reports the subscription active. For example, {s1=inactive,
	 * s2=active} gives true, while an unknown subscription or one with all servers inactive gives
	 * false.
	 */
	public static boolean isActiveForGroup(TopicIdentifiedSubscription subscription) {
		Map<String, ClusterSubscriptionStatus> subscriptionStatuses = subscriptionStatusMap.get(subscription);

		if (subscriptionStatuses == null) {
			return false;
		}

		for (ClusterSubscriptionStatus status : subscriptionStatuses.values()) {
			if (status.isActive()) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Removes the server from every inner map but keeps inner maps that become empty, so
	 * isActiveForGroup simply returns false for those. The full status dump is logged only when
	 * something was actually removed.
	 */
	private static void cleanStatus(String serverName) {
		boolean removed = false;

		for (Map.Entry<TopicIdentifiedSubscription, Map<String, ClusterSubscriptionStatus>> entry : subscriptionStatusMap.entrySet()) {
			if (entry.getValue().remove(serverName) != null) {
				removed = true;
			}
		}

		if (removed && logger.isLoggable(JeusMessage_JMSCluster._3004_LEVEL)) {
			for (Map.Entry<TopicIdentifiedSubscription, Map<String, ClusterSubscriptionStatus>> entry : subscriptionStatusMap.entrySet()) {
				for (Map.Entry<String, ClusterSubscriptionStatus> innerEntry : entry.getValue().entrySet()) {
					logger.log(JeusMessage_JMSCluster._3004_LEVEL, JeusMessage_JMSCluster._3004, entry.getKey(), innerEntry.getKey(), innerEntry.getValue().isActive());
				}
			}
		}

		if (logger.isLoggable(JeusMessage_JMSCluster._3001_LEVEL)) {
			logger.log(JeusMessage_JMSCluster._3001_LEVEL, JeusMessage_JMSCluster._3001, serverName);
		}
	}

	private AvailabilityEntry getEntry() {
		return JMSEngine.getJMSAvailabilityEntry();
	}
	
	@Override
	public SubscriptionReplyMessage handleSubscriptionRequest(String serverName, SubscriptionRequestMessage message) {

		String myName = JMSConfig.getServerName();
		String clientId = message.getClientId();
		AdminMessage contents = message.getInternalMessage();
		
		switch(message.getType()) {
		case SubscriptionRequestMessage.RequestType.TRIGGER : 
			// Leaves out the requester, which already applied the order, and the master, which
			// applies it just below, so only the remaining servers receive the ORDER.
			Set<String> bootedServersAtRequestTime = JMSEngine.getJMSClusterManager().getBootedServers();
			bootedServersAtRequestTime.remove(serverName);
			bootedServersAtRequestTime.remove(myName);

			// A server that is not the master refuses to coordinate and replies FAIL.
			if (!getEntry().isMaster()) {
				return new SubscriptionReplyMessage(myName, SubscriptionReplyMessage.ReplyType.FAIL); 
			}

			// The master applies the order first, unless it is the requester, which has applied it
			// already. If that throws, nothing is relayed.
			try {
				if (!serverName.equals(myName))
					carryoutSubscriptionOrder(clientId, contents);
			} catch (JMSException e) {
				return new SubscriptionReplyMessage(myName, SubscriptionReplyMessage.ReplyType.FAIL, e.getMessage());
			}
			
			// With no other booted servers, the master's own success is the overall result.
			if (bootedServersAtRequestTime.isEmpty()) {
				return new SubscriptionReplyMessage(myName, SubscriptionReplyMessage.ReplyType.SUCCESS);
			}

			return communicateWithBootedServers(bootedServersAtRequestTime, message);

		// An ORDER is applied locally only, and the reply carries the exception text on failure so
		// the master can count it as not okay.
		case SubscriptionRequestMessage.RequestType.ORDER :
			try {
				carryoutSubscriptionOrder(clientId, contents);
			} catch (JMSException e) {
				return new SubscriptionReplyMessage(myName, SubscriptionReplyMessage.ReplyType.FAIL, e.getMessage());
			} 
			
			return new SubscriptionReplyMessage(myName, SubscriptionReplyMessage.ReplyType.SUCCESS);

		default:
		}

		// Reached for any request type other than TRIGGER or ORDER.
		return new SubscriptionReplyMessage(myName, SubscriptionReplyMessage.ReplyType.FAIL);
	}
	
	/**
	 * The contents must be a CreateConsumerMessage or an UnsubscribeMessage. Anything else fails
	 * the cast with ClassCastException, which is not a JMSException and so escapes the catch
	 * blocks of the callers.
	 */
	private void carryoutSubscriptionOrder(String clientId, AdminMessage contents) throws JMSException {
		if (contents instanceof CreateConsumerMessage) {
			CreateConsumerMessage order = (CreateConsumerMessage) contents;
			createClusterSubscription(clientId, order);
		} else {
			UnsubscribeMessage order = (UnsubscribeMessage) contents; 
			unsubscribeClusterSubscription(clientId, order);
		}
	}
	
	private void createClusterSubscription(String clientId, CreateConsumerMessage contents) throws JMSException {
		TopicManager topicManager = DestinationUtil.getLocalTopicManager(contents.getDestinationName());
		String selector = contents.getSelector();
		boolean shared = contents.isShared();
		boolean noLocal = contents.isNoLocal();
		String subscriptionName = contents.getName();
				
		// Durable requests go through addDurableSubscription with the request's shared flag. Every
		// non-durable request is created as a shared subscription.
		if (contents.isDurable()) {
			SubscriptionUtil.addDurableSubscription(topicManager, clientId, subscriptionName, selector, shared, true, noLocal, null, null, null);
		} else {
			SubscriptionUtil.addSharedSubscription(topicManager, clientId, subscriptionName, selector, noLocal);
		}
	}
	
	private void unsubscribeClusterSubscription(String clientId, UnsubscribeMessage contents) throws JMSException {
		SubscriptionUtil.unsubscribe(clientId, contents.getDurableName());
	}

	/**
	 * Succeeds only if every reply is okay and every booted server replied. For example, with
	 * booted {s2, s3} and only an okay reply from s2, s3 is left unmatched and the result is
	 * false. The set is copied so that the caller's set is not changed.
	 */
	private boolean checkResultForReplies(Set<String> bootedServers, Set<MessageContainer> syncs) {
		
		boolean result = true;
		Set<String> bootedServersForCheckReply = new HashSet<String>(bootedServers);
		
		for (MessageContainer sync : syncs) {
			SubscriptionReplyMessage reply = (SubscriptionReplyMessage) sync;
			
			result &= reply.isOkay();
			bootedServersForCheckReply.remove(reply.getSenderName());
		}
		
		if (!bootedServersForCheckReply.isEmpty() || !result) {
			return false;
		} else {
			return true;
		}
	}
	
	private SubscriptionReplyMessage communicateWithBootedServers(Set<String> bootedServers, SubscriptionRequestMessage message) {
		String myName = JMSConfig.getServerName();
		String clientId = message.getClientId();
		AdminMessage contents = message.getInternalMessage();
		
		// Re-sends the same client id and contents as an ORDER, so receivers apply the order
		// directly instead of coordinating again.
		SubscriptionRequestMessage masterOrder = 
			new SubscriptionRequestMessage(clientId, contents, SubscriptionRequestMessage.RequestType.ORDER);
		Set<MessageContainer> syncsForOrder = getEntry().broadcastAndWaitAsyncRequest(bootedServers, masterOrder, JMSClusterProperties.STATUS_QUERY_TIMEOUT).getAggregated();
		
		if (checkResultForReplies(bootedServers, syncsForOrder)) {
			return new SubscriptionReplyMessage(myName, SubscriptionReplyMessage.ReplyType.SUCCESS);
		} 
		
		// Per-server error text is not forwarded; the requester sees only FAIL.
		return new SubscriptionReplyMessage(myName, SubscriptionReplyMessage.ReplyType.FAIL);
	}
	
	/**
	 * Keeps the newest status per server. A status is replaced only when the incoming update time
	 * is strictly greater, so stored 100 with incoming 100 is kept and incoming 101 replaces it.
	 * The first status for a subscription or a server is always stored.
	 */
	private void updateSubscriptionStatus(
			TopicIdentifiedSubscription subscription, String serverName, ClusterSubscriptionStatus newStatus) throws JMSException {

		Map<String, ClusterSubscriptionStatus> prevStatusMap = subscriptionStatusMap.get(subscription);

		if (logger.isLoggable(JeusMessage_JMSCluster._3002_LEVEL)) {
			logger.log(JeusMessage_JMSCluster._3002_LEVEL, JeusMessage_JMSCluster._3002, subscription, newStatus, serverName);
		}

		if (prevStatusMap == null) {
			Map<String, ClusterSubscriptionStatus> newStatusMap = new HashMap<String, ClusterSubscriptionStatus>();
			newStatusMap.put(serverName, newStatus);
			subscriptionStatusMap.put(subscription, newStatusMap);
		} else {
			ClusterSubscriptionStatus prevStatus = prevStatusMap.get(serverName);

			if (prevStatus == null) {
				prevStatusMap.put(serverName, newStatus);
			} else if (prevStatus.getUpdateTime() < newStatus.getUpdateTime()) {
				prevStatusMap.put(serverName, newStatus);
			}
		}

		if (logger.isLoggable(JeusMessage_JMSCluster._3004_LEVEL)) {
			for (Map.Entry<TopicIdentifiedSubscription, Map<String, ClusterSubscriptionStatus>> entry : subscriptionStatusMap.entrySet()) {
				for (Map.Entry<String, ClusterSubscriptionStatus> innerEntry : entry.getValue().entrySet()) {
					logger.log(JeusMessage_JMSCluster._3004_LEVEL, JeusMessage_JMSCluster._3004, entry.getKey(), innerEntry.getKey(), innerEntry.getValue().isActive());
				}
			}
		}
	}

	@Override
	public void handleSubscriptionStatusUpdate(SubscriptionStatusUpdateMessage message) {
		TopicIdentifiedSubscription subscription = message.getSubscription();
		SubscriptionIdentity identity = message.getSubscriptionIdentity();
		ClusterSubscriptionStatus status = message.getStatus();
		String serverName = message.getServerName();

		try {
			updateSubscriptionStatus(subscription, serverName, status);

			// Only the master relays and decides on cleanup. Every server applies the status
			// locally first.
			if (getEntry().isMaster()) {
				Set<String> bootedServersAtNotifiedTime = JMSEngine.getJMSClusterManager().getBootedServers();
				bootedServersAtNotifiedTime.remove(JMSConfig.getServerName());

				// A JMSException from any send jumps to the catch block, which skips the remaining
				// relays and the shared-unsubscribe step.
				for (String server : bootedServersAtNotifiedTime) {
					getEntry().sendRequestMessage(MessageWrapper.wrapForServer(message, server)); 
				}

				// Cleanup runs when this update is inactive, the subscription is non-durable and,
				// after the update above, no server reports it active.
				if (!status.isActive() && !subscription.isDurable() && (!isActiveForGroup(subscription))) {
					SharedSubscriptionManager sharedSubscriptionManager = SubscriptionUtil.getSharedSubscriptionManager(identity);

					// With no local shared manager for the identity, nothing is unsubscribed and
					// no order is sent to the other servers.
					if (sharedSubscriptionManager != null) {		
						sharedSubscriptionManager.unsubscribe();
		
						SharedSubscriptionUnsubscribeMessage unsubscribeOrder = new SharedSubscriptionUnsubscribeMessage(identity);
		
						for (String server : bootedServersAtNotifiedTime) {
							getEntry().sendRequestMessage(MessageWrapper.wrapForServer(unsubscribeOrder, server)); 
						}
					}
				} 
			} 
		} catch (JMSException e) {
			if (logger.isLoggable(JeusMessage_JMSCluster._3901_LEVEL)) {
				logger.log(JeusMessage_JMSCluster._3901_LEVEL, JeusMessage_JMSCluster._3901, identity, status, serverName);
			}
		}
	}
	
	@Override
	public void handleSharedSubscriptionUnsubscribe(String serverName, SharedSubscriptionUnsubscribeMessage message) {
		SubscriptionIdentity identity = message.getSubscriptionIdentity();
		SharedSubscriptionManager manager = SubscriptionUtil.getSharedSubscriptionManager(identity);
		
		// The unsubscribe happens only where a shared manager exists for the identity; otherwise
		// the message has no effect.
		if (manager != null) {
			manager.unsubscribe();
		}
	}
	
	@Override
	public void handleSubscriptionInfoSyncCache(String serverName, SubscriptionInfoSyncCacheMessage message) {
		// This is the same request and snapshot handshake as the client-id sync: the master
		// answers only empty requests, and a non-master applies only non-empty snapshots.
		if (getEntry().isMaster()) {
			if (!message.isEmpty()) {
				return;
			}
			
			SubscriptionInfoSyncCacheMessage syncCacheMessage = new SubscriptionInfoSyncCacheMessage(subscriptionStatusMap);
			try {
				getEntry().sendRequestMessage(MessageWrapper.wrapForServer(syncCacheMessage, serverName));
			} catch (JMSException e) {
				if (logger.isLoggable(JeusMessage_JMSCluster._3902_LEVEL)) {
					logger.log(JeusMessage_JMSCluster._3902_LEVEL, JeusMessage_JMSCluster._3902, serverName);
				}
			}
		} else {
			if (message.isEmpty()) {
				return;
			}
			
			try {
				for (Map.Entry<TopicIdentifiedSubscription, Map<String, ClusterSubscriptionStatus>> entry : 
					message.getSubscriptionStatusMap().entrySet()) {
					
					// Each status is merged with the newer-wins rule, and the topic subscription
					// is registered locally if absent. The first JMSException stops the merge for
					// all entries that are left.
					for (Map.Entry<String, ClusterSubscriptionStatus> innerEntry : entry.getValue().entrySet()) {
						TopicIdentifiedSubscription subscription = entry.getKey();
						updateSubscriptionStatus(subscription, innerEntry.getKey(), innerEntry.getValue());
						SubscriptionUtil.addTopicSubscriptionIfAbsent(subscription);
					}
				}
			} catch (JMSException e) {
				if (logger.isLoggable(JeusMessage_JMSCluster._3903_LEVEL)) {
					logger.log(JeusMessage_JMSCluster._3903_LEVEL, JeusMessage_JMSCluster._3903, serverName);
				}
			}
		}
	}
	
	@Override
	public SubscriptionReplyMessage sendTriggerRequest(String clientId, AdminMessage contents) throws JMSException {
		String masterName = getEntry().getMaster();
		SubscriptionRequestMessage request = new SubscriptionRequestMessage(clientId, contents, SubscriptionRequestMessage.RequestType.TRIGGER);
		MessageContainer wrapped = MessageWrapper.wrapForServer(request, masterName); 
		// Waits three times the window the master itself allows for ORDER replies, so the master's
		// aggregated answer normally arrives before this wait ends.
		return (SubscriptionReplyMessage) getEntry().sendAndWaitSyncRequest(wrapped, JMSClusterProperties.STATUS_QUERY_TIMEOUT * 3L, false);
	}
	
	@Override
	public void notifySubscriptionStatus(TopicIdentifiedSubscription subscription, boolean active) {
		String masterName = getEntry().getMaster();
		String myName = JMSConfig.getServerName();
		SubscriptionStatusUpdateMessage statusMessage = new SubscriptionStatusUpdateMessage(subscription, myName, active);
		
		if (logger.isLoggable(JeusMessage_JMSCluster._3005_LEVEL)) {
			logger.log(JeusMessage_JMSCluster._3005_LEVEL, JeusMessage_JMSCluster._3005, statusMessage, masterName);
		}
		
		// The check compares names rather than calling isMaster. A master handles its own update
		// directly, which also performs the relay and the cleanup.
		if (myName.equals(masterName)) {
			handleSubscriptionStatusUpdate(statusMessage);
		} else {
			try {
				getEntry().sendRequestMessage(MessageWrapper.wrapForServer(statusMessage, masterName));
			} catch (JMSException e) {
				// On a send failure the master never learns this status, and only this log entry
				// records it.
				if (logger.isLoggable(JeusMessage_JMSCluster._3904_LEVEL)) {
					logger.log(JeusMessage_JMSCluster._3904_LEVEL, JeusMessage_JMSCluster._3904, masterName);
				}
			}
		}
	}

	/**
	 * Joining and becoming ready change nothing here; only leave and failure clear that server's
	 * statuses.
	 */
	@Override
	public void reportJoin(String serverName) {
	}

	@Override
	public void reportReady(String serverName) {
	}

	@Override
	public void reportLeave(String serverName) {
		cleanStatus(serverName);
	}

	@Override
	public void reportFailure(String serverName) {
		cleanStatus(serverName);
	}
}
