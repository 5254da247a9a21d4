/*
 * Callbacks from JMSMulticastReceiveEntry: onMessage for each decoded packet, onFailed for decode
 * or delivery errors, and onMissed for transport failures.
 */
package jeus.jms.common.comm;

import javax.jms.JMSException;

import jeus.jms.common.message.MessageContainer;

public interface MulticastMessageListener {
	public void onMessage(MessageContainer packet);
	public void onFailed(JMSException e);
	public void onMissed(JMSException e);
}
