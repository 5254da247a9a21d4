package jeus.jms.server.cluster.facility.policy;

import java.util.Collection;

import jeus.jms.server.cluster.facility.message.ReplyMessage;

/**
 * Demands from the server holding the most messages; null only when there is no reply.
 */
public class DemandToMaxMessageCountPolicy implements DemandPolicy {
	@Override
	public String getBroker(Collection<ReplyMessage> replies) {
		String broker = null;
		long max = -1;
		for (ReplyMessage reply : replies) {
			if (reply.getMessageCount() > max) {
				max = reply.getMessageCount();
				broker = reply.getBrokerName();
			}
		}
		return broker;
	}
}
