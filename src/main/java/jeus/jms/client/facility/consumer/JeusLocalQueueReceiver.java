/*
 * Queue receiver on a temporary destination: it reuses the local consumer with noLocal turned off
 * and exposes the manager's destination as a Queue. If that destination is not a Queue, the
 * constructor throws ClassCastException.
 */
package jeus.jms.client.facility.consumer;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueReceiver;
import javax.jms.Session;

import jeus.jms.client.facility.TemporaryDestinationManager;

public class JeusLocalQueueReceiver extends JeusLocalMessageConsumer implements QueueReceiver {
    private Queue queue;

    public JeusLocalQueueReceiver (Session session, TemporaryDestinationManager manager, String selector) {
        super(session, manager, selector, false);
        queue = (Queue)manager.getDestination();
    }

    public Queue getQueue() throws JMSException {
        checkClosed();
        return queue;
    }
    
    /**
     * Suffix used in the consumer name.
     */
    String getPartialIdentity()
    {    
        return ".LQMC";
    }
}
