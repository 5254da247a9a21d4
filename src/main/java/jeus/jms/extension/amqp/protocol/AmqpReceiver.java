/*
 * Turns incoming AMQP transfers on a link opened by a client producer into server messages.
 * delivery() collects a transfer's bytes in `current` across calls until Proton reports its end,
 * then processDelivery decodes them, stamps the producer, a new message ID and the destination,
 * and hands the message to an executor with the session's handler. The producer must be set
 * through setProducer before the first transfer, because processDelivery reads it. `current` holds
 * one in-progress transfer and is reset after each one.
 */
package jeus.jms.extension.amqp.protocol;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

import jeus.jms.common.destination.DestinationIdentity;
import jeus.jms.common.message.ClientMessage;
import jeus.jms.common.message.MessageContainer;
import jeus.jms.common.message.MessageID;
import jeus.jms.common.message.MetaHeader;
import jeus.jms.common.util.MessageSerialExecutable;
import jeus.jms.extension.amqp.AmqpErrorFactory;
import jeus.jms.extension.amqp.AmqpServer;
import jeus.jms.extension.amqp.JeusMessage_JMSAmqp;
import jeus.jms.extension.amqp.message.EncodedMessage;
import jeus.jms.extension.amqp.message.InboundTransformer;
import jeus.jms.server.manager.ThreadExecuteManager;
import jeus.jms.server.message.ServerMessage;

import org.apache.qpid.proton.amqp.messaging.Accepted;
import org.apache.qpid.proton.amqp.messaging.Rejected;
import org.apache.qpid.proton.amqp.transport.ReceiverSettleMode;
import org.apache.qpid.proton.engine.Delivery;
import org.apache.qpid.proton.engine.Receiver;

public final class AmqpReceiver extends AmqpAbstractLink<Receiver> {

    /** The Receiver Id */
    private int receiverId;

    /** The Producer */
    private AmqpProducer producer;

    /** The buffered message */
    protected ByteArrayOutputStream current = new ByteArrayOutputStream();

    /** The buffer for receiving message */
    protected final byte[] recvBuffer = new byte[8192];

    /**
     * The AmqpReceiver.
     * @param session The AmqpSession
     * @param receiverId The receiverId
     * @param receiver The AMQP receiver
     */
    public AmqpReceiver(AmqpSession session, int receiverId, Receiver receiver) {
        // Receiver settles first; the sender settle mode copies whatever the client asked for.
        super(session, receiver);
        this.receiverId = receiverId;

        // Configure the receiver settle modes.
        protonLink.setReceiverSettleMode(ReceiverSettleMode.FIRST);
        protonLink.setSenderSettleMode(protonLink.getRemoteSenderSettleMode());
    }

    public boolean isAnonymous() {
        // A null destination means an anonymous link, so each message must name its own
        // destination in its To field.
        return destinationName == null;
    }

    private MessageID getNextMessageID() {
        AmqpConnection amqpConn = getSession().getConnection();
        // The message number comes from the connection's counter, so IDs stay distinct across
        // every receiver on the same connection.
        return new MessageID((short) 0, AmqpServer.getAmqpEntryId(), amqpConn.getConnectionId(), amqpConn.getNextMessageNum());
    }

    private void setFacilityTarget(MessageContainer message) {
        // Marks the message as coming from this link's producer; a null producer here throws.
        message.setTargetID(MetaHeader.PRODUCER);
        message.setProducerID(producer.getProducerID());
    }

    protected void processDelivery(Delivery delivery, ByteBuffer deliveryBytes) throws Exception {
        if (isClosed()) {
            return;
        }

        if (logger.isLoggable(JeusMessage_JMSAmqp._3101_LEVEL)) {
            logger.log(JeusMessage_JMSAmqp._3101_LEVEL, JeusMessage_JMSAmqp._3101, this, delivery);
        }

        // The encoded view starts at the buffer's position, so the bytes before it are skipped and
        // the length runs only to the limit.
        int position = deliveryBytes.position();
        EncodedMessage encodedMessage = new EncodedMessage(delivery.getMessageFormat(), deliveryBytes.array(),
                position, deliveryBytes.limit() - position);
        ClientMessage clientMessage = InboundTransformer.transform(encodedMessage);

        setFacilityTarget(clientMessage);
        clientMessage.setMessageID(getNextMessageID());

        ServerMessage message = new ServerMessage(clientMessage);
        message.setHandleScope(session);
        message.init();

        // An anonymous link keeps the message's own destination; a named link overwrites it with
        // the link's destination.
        if (isAnonymous()) {
            // To Field is absent not a valid JMS Message.
            if (message.getDestination() == null) {
                Rejected rejected = AmqpErrorFactory.createRejected(
                        "Missing to field for message sent to an anonymous producer");
                // The rejected transfer is not dispatched; delivery() still settles it after this
                // return.
                delivery.disposition(rejected);
                return;
            }
        } else {
            message.setJMSDestination(
                    new DestinationIdentity((byte) 81, null, destinationName).getDestination());
        }

        // Event-driven messages go to a separate executor; either way the session supplies a
        // handler that matches the mode.
        boolean isEventDriven = message.isEventDrivenEnabled();
        MessageSerialExecutable messageHandler = session.getMessageHandler(isEventDriven);
        if (isEventDriven) {
            ThreadExecuteManager.getEventDrivenExecutor().execute(messageHandler, message);
        } else {
            ThreadExecuteManager.getInternalSerialExecutor().execute(messageHandler, message);
        }
        // Acceptance is sent once the message is queued on the executor, before the handler has
        // run.
        delivery.disposition(Accepted.getInstance());
    }

    @Override
    public void detach() {
    }

    @Override
    public void flow() throws Exception {
    }

    public void flow(int credits) {
        getEndpoint().flow(credits);
    }

    /**
     * Perform a read on the delivery object and pass the data on to the
     * current transport for processing.
     *
     * @param delivery the incoming delivery object for the current message.
     *
     * @throws Exception if an error occurs while processing the incoming data.
     */
    @Override
    public void delivery(Delivery delivery) throws Exception {
        // A transfer that is not readable is logged and left unread.
        if (!delivery.isReadable()) {
            if (logger.isLoggable(JeusMessage_JMSAmqp._3901_LEVEL)) {
                logger.log(JeusMessage_JMSAmqp._3901_LEVEL, JeusMessage_JMSAmqp._3901, delivery);
            }
            return;
        }

        // `current` is null after the previous transfer finished, so each new transfer starts with
        // an empty buffer.
        if (current == null) {
            current = new ByteArrayOutputStream();
        }

        int count;
        // Reads in 8192-byte chunks until recv returns zero or a negative value.
        while ((count = getEndpoint().recv(recvBuffer, 0, recvBuffer.length)) > 0) {
            current.write(recvBuffer, 0, count);
        }

        // A zero return means more frames of this transfer are still to come; the bytes gathered
        // so far stay in `current` for the next call.
        if (count == 0) {
            return;
        }

        try {
            // Settling only happens if processing returns normally; an exception leaves the
            // delivery unsettled.
            processDelivery(delivery, ByteBuffer.wrap(current.toByteArray()));
            delivery.settle();
        } finally {
            // Advance and the reset run even when processing fails, so the link moves on and the
            // next transfer does not reuse these bytes.
            getEndpoint().advance();
            current = null;
        }
    }

    /**
     * @return the receiverId
     */
    public int getReceiverId() {
        return receiverId;
    }

    /**
     * @return the producer
     */
    public AmqpProducer getProducer() {
        return producer;
    }

    /**
     * @param producer the producer to set
     */
    public void setProducer(AmqpProducer producer) {
        this.producer = producer;
    }

    @Override
    public String toString() {
        // The text is "R" plus the receiver ID, then the Proton link; for example, R3 followed by
        // the link's text.
        return "R" + (receiverId) + "." + protonLink;
    }
}
