/*
 * Wraps a TopicIdentifiedSubscription as a cluster target, reading each property from it on every
 * call. Its key joins client ID and subscription name with DELIMITER, and equality and hashing use
 * these same values, so instances work as map or set keys.
 */
package jeus.jms.server.cluster.config;

import java.util.Objects;

import jeus.jms.common.util.log.JeusMessage_JMSText;
import jeus.jms.server.manager.TopicIdentifiedSubscription;
import jeus.util.message.JeusMessageBundles;

public class SubscriptionInfo implements ClusterTargetInfo {
	private TopicIdentifiedSubscription subscription;
	
	public SubscriptionInfo(TopicIdentifiedSubscription subscription) {
		this.subscription = subscription;
	}
		
	@Override
	public String getTargetKey() {
		// String concatenation turns a null client ID into "null": client ID null and name "s1"
		// give "null::s1", which TransmissionUtil maps back to a null client ID.
		return getClientID() + DELIMITER + getName();
	}
	
	@Override
	public Object getClusterTarget() {
		return subscription;
	}
		
	@Override
	public Type getType() {
		// A non-durable subscription always maps to SHARED_SUBSCRIPTION, whatever isShared()
		// returns; only durable ones are split by the shared flag.
		if (! isDurable()) {
			return Type.SHARED_SUBSCRIPTION;
		} else if (! isShared()) {
			return Type.DURABLE_SUBSCRIPTION;
		} else {
			return Type.SHARED_DURABLE_SUBSCRIPTION;
		}
	}
	
	public String getClientID() {
		return subscription.getClientID();
	}
	
	public String getName() {
		return subscription.getSubscriptionName();
	}
	
	public String getTopicName() {
		return subscription.getTopicName();
	}
	
	public String getSelector() {
		return subscription.getSelector();
	}
	
	public boolean isDurable() {
		return subscription.isDurable();
	}
	
	public boolean isShared() {
		return subscription.isShared();
	}
	
	public boolean isNoLocal() {
		return subscription.isNoLocal();
	}
		
	@Override
	public int hashCode() {
		String clientID = getClientID();
		if (clientID == null) {
			clientID = "null";
		}
		// Addition binds tighter than the shift, so the sum of both hashes is shifted left by 8.
		// The name is dereferenced directly and must be non-null, while a null client ID hashes as
		// the string "null".
		return clientID.hashCode() + getName().hashCode() << 8;
	}
		
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof SubscriptionInfo))
			return false;
			
		if (obj == this)
			return true;
		
		SubscriptionInfo target = (SubscriptionInfo)obj;
		
		return Objects.equals(getClientID(), target.getClientID()) &&
		       Objects.equals(getName(), target.getName()) &&
		       Objects.equals(getType(), target.getType()) &&
		       Objects.equals(getTopicName(), target.getTopicName()) &&
		       Objects.equals(getSelector(), target.getSelector()) &&
		       isDurable() == target.isDurable() &&
		       isShared() == target.isShared() &&
		       isNoLocal() == target.isNoLocal();
	}
	
	@Override
	public String toString() {
		return JeusMessageBundles.getMessage(JeusMessage_JMSText._37021, new Object[] { getClientID(), getName(),
				getTopicName(), getSelector(), isDurable(), isShared(), isNoLocal() });
	}
}
