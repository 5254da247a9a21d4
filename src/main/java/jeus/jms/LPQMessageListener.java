package jeus.jms;

import javax.jms.JMSException;
import javax.jms.Message;

/**
 * Listener a session holds while it sends through the local persistent queue (LPQ). It is told
 * of each kept message once the broker accepted it, and of one that the broker refused.
 */
public interface LPQMessageListener {

	void onForwarded(Message message);

	/**
	 * The broker refused the kept message; its file stays in the LPQ folder, set aside with the
	 * ending .failed.
	 */
	void onForwardFailed(Message message, JMSException exception);
}
