/*
 * Presents an AMQP receiver link as a server producer. It takes its id from the receiver and its
 * name from the receiver's session plus .P and the producer id, for example <session>.P3.
 */
package jeus.jms.extension.amqp.protocol;

import javax.jms.JMSException;

import jeus.jms.server.AbstractProducer;
import jeus.jms.server.message.ServerMessage;

public final class AmqpProducer extends AbstractProducer {
    private final AmqpReceiver receiver;

    public AmqpProducer(AmqpReceiver receiver, int producerId, String destName) {
        super(receiver.getReceiverId(), receiver.getSession() + ".P" + producerId, destName);
        this.receiver = receiver;
    }

    /**
     * Acknowledgement, transaction enlisting and client routing do nothing for this producer.
     */
    @Override public void acknowledge(ServerMessage message) throws JMSException { }
    @Override protected void enlistTxMessage(ServerMessage message) throws JMSException { }
    @Override protected void clientRouting(ServerMessage message) throws JMSException {   }

    public AmqpSession getSession() { return receiver.getSession(); }
    public AmqpReceiver getReceiver() { return receiver; }
}
