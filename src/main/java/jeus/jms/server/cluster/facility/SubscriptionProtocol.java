/*
 * Cluster membership listener contract for subscriptions spanning members. It covers sending a
 * request to a member and returning the reply, answering such requests, and announcing
 * active/inactive status. It also covers applying status updates, shared-subscription unsubscribes
 * and cache-sync messages from other members.
 */
package jeus.jms.server.cluster.facility;

import javax.jms.JMSException;

import jeus.jms.common.message.admin.AdminMessage;
import jeus.jms.server.cluster.facility.message.SharedSubscriptionUnsubscribeMessage;
import jeus.jms.server.cluster.facility.message.SubscriptionInfoSyncCacheMessage;
import jeus.jms.server.cluster.facility.message.SubscriptionReplyMessage;
import jeus.jms.server.cluster.facility.message.SubscriptionRequestMessage;
import jeus.jms.server.cluster.facility.message.SubscriptionStatusUpdateMessage;
import jeus.jms.server.manager.TopicIdentifiedSubscription;

public interface SubscriptionProtocol extends ClusterMembershipListener {
	
	/**
	 * Sends the admin request to the named member and returns its reply; failures surface as
	 * JMSException.
	 */
	public SubscriptionReplyMessage sendTriggerRequest(String targetMember, AdminMessage requestMessage) throws JMSException;
	
	public SubscriptionReplyMessage handleSubscriptionRequest(String memberName, final SubscriptionRequestMessage message);
	
	public void notifySubscriptionStatus(TopicIdentifiedSubscription subscription, boolean status);
	
	public void handleSubscriptionStatusUpdate(SubscriptionStatusUpdateMessage message);
	
	public void handleSharedSubscriptionUnsubscribe(String memberName, SharedSubscriptionUnsubscribeMessage message);
	
	public void handleSubscriptionInfoSyncCache(String memberName, SubscriptionInfoSyncCacheMessage message);
}
