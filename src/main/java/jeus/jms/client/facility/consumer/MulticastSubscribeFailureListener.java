/*
 * Callback for multicast subscription failures: it gets the message, or null, with a reason and
 * the cause.
 */
package jeus.jms.client.facility.consumer;

import javax.jms.JMSException;
import javax.jms.Message;

public interface MulticastSubscribeFailureListener {
	public static enum Reason {
		MISSED, OUT_OF_ORDER, FAILURE
	};
	
	public void onFailed(Message message, Reason reason, JMSException e);
}
