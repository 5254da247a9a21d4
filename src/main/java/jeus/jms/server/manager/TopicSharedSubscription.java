/*
 * Topic subscription identified by client ID, subscription name, selector and noLocal, created
 * with three fixed flags (false, true, true). Its toString prints a localized label, then the
 * subscription fields.
 */
package jeus.jms.server.manager;

import jeus.jms.common.util.log.JeusMessage_JMSText;
import jeus.util.message.JeusMessageBundles;

public class TopicSharedSubscription extends TopicIdentifiedSubscription {

	public TopicSharedSubscription(long id, TopicManager destinationManager, String clientID, String subscriptionName, String selector,
	        boolean noLocal) {
		super(id, destinationManager, clientID, subscriptionName, selector, false, true, true, noLocal);
	}

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append(JeusMessageBundles.getMessage(JeusMessage_JMSText._35061)).append(" {");
		b.append(getId()).append(':');
		b.append(getClientID()).append(':');
		b.append(getSubscriptionName()).append(':');
		// A null selector prints as empty, so id 5, client "c", name "n" and topic T give
		// "{5:c:n:::T}".
		b.append(selector == null ? "" : selector).append("::");
		b.append(getDestination());
		b.append("}");
		return b.toString();
	}
}
