package jeus.jms.server.cluster.facility.policy;

import java.util.Collection;

import jeus.jms.server.cluster.facility.message.ReplyMessage;

/**
 * Chooses the server to demand messages from, out of the answers to a status query.
 */
public interface DemandPolicy {
	String getBroker(Collection<ReplyMessage> replies);
}
