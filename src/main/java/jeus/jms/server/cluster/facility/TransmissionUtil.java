/*
 * Process-wide registry of transmit brokers, held in two concurrent maps: destinations by
 * destination key and subscriptions by SubscriptionIdentity. Brokers register and unregister by
 * key, and getTransmitBroker resolves a string target key by parsing it into one of the two forms.
 */
package jeus.jms.server.cluster.facility;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import jeus.jms.server.cluster.config.ClusterTargetInfo;
import jeus.jms.server.cluster.facility.impl.AbstractTransmitBroker;
import jeus.jms.server.cluster.facility.impl.DestinationTransmitBroker;
import jeus.jms.server.cluster.facility.impl.SubscriptionTransmitBroker;
import jeus.jms.server.config.SubscriptionIdentity;
import jeus.util.logging.JeusLogger;

public class TransmissionUtil {
	private static final JeusLogger logger = JeusLogger.getLogger(TransmissionUtil.class);
	
	private static final ConcurrentMap<SubscriptionIdentity, SubscriptionTransmitBroker> subscriptionTransmitBrokers =
			new ConcurrentHashMap<>();
	private static final ConcurrentMap<String, DestinationTransmitBroker> destinationTransmitBrokers =
			new ConcurrentHashMap<>();
	
	/**
	 * A key without DELIMITER is a destination key. Otherwise it splits at the first DELIMITER, so
	 * "c1::s1" gives client ID "c1" and name "s1". A client ID of "null" becomes a null client ID,
	 * matching SubscriptionInfo, and the bare key "::" yields no broker. Returns null when nothing
	 * is registered under the key.
	 */
	public static AbstractTransmitBroker getTransmitBroker(String targetKey) {
		AbstractTransmitBroker transmitBroker = null;
		
		int index = targetKey.indexOf(ClusterTargetInfo.DELIMITER);
		int length = ClusterTargetInfo.DELIMITER.length();
		
		if (index == -1) {
			transmitBroker = getDestinationTransmitBroker(targetKey);
		} else {
			String clientId = targetKey.substring(0, index);
			String subscName = targetKey.substring(index + length);
			
			if ("null".equals(clientId)) {
				transmitBroker = getSubscriptionTransmitBroker(new SubscriptionIdentity(null, subscName));
			} else if (length == targetKey.length()) {
				transmitBroker = null;
			} else {
				transmitBroker = getSubscriptionTransmitBroker(new SubscriptionIdentity(clientId, subscName));
			}
		}
		
		
		return transmitBroker;
	}
	
	private static SubscriptionTransmitBroker getSubscriptionTransmitBroker(SubscriptionIdentity subscId) {
		return subscriptionTransmitBrokers.get(subscId);
	}
	
	private static DestinationTransmitBroker getDestinationTransmitBroker(String destKey) {
		return destinationTransmitBrokers.get(destKey);
	}
	
	/**
	 * Replaces any broker already registered under an equal identity.
	 */
	public static void registerTransmitBroker(SubscriptionIdentity subscId, SubscriptionTransmitBroker transmitBroker) {
		subscriptionTransmitBrokers.put(subscId, transmitBroker);
	}
	
	public static void registerTransmitBroker(String destKey, DestinationTransmitBroker transmitBroker) {
		destinationTransmitBrokers.put(destKey, transmitBroker);
	}
	
	public static void unregisterTransmitBroker(SubscriptionIdentity subscId) {
		subscriptionTransmitBrokers.remove(subscId);
	}
	
	public static void unregisterTransmitBroker(String destKey) {
		destinationTransmitBrokers.remove(destKey);
	}
}
