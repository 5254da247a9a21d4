package jeus.jms.client.facility.consumer;

import javax.jms.JMSException;
import javax.jms.MessageConsumer;

/**
 * A consumer of a session. The session acknowledges, recovers or clears what its consumers have
 * consumed when it commits, rolls back, acknowledges or recovers.
 */
public interface MessageConsumerFacility extends ConsumerFacility, MessageConsumer {
	/**
	 * @return true when nothing was left to acknowledge
	 */
	boolean acknowledgeConsumed(boolean processFinished) throws JMSException;

	void recoverConsumed() throws JMSException;

	void clearConsumed(boolean processFinished);
}
