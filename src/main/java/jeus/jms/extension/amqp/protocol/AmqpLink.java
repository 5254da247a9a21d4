/*
 * Common operations of an AMQP link beyond those of AmqpResource: closing with an error condition,
 * detaching, flow, delivery handling, a destination name and registering close actions.
 */
package jeus.jms.extension.amqp.protocol;

import org.apache.qpid.proton.amqp.transport.ErrorCondition;
import org.apache.qpid.proton.engine.Delivery;

public interface AmqpLink extends AmqpResource {
    public void close(ErrorCondition ec);

    public void detach();

    public void flow() throws Exception;

    public void delivery(Delivery d) throws Exception;

    public String getDestinationName();

    void setDestinationName(String destinationName);

    void addCloseAction(Runnable action);
}
