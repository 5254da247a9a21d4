/*
 * Sends messages from a server consumer to an AMQP client over an outgoing link. flow() turns new
 * link credit into receive requests sent to the consumer. Messages that the consumer dispatches
 * reach addToOutbound and are queued on the AmqpServer executor. pumpOutbound encodes each queued
 * message and writes it in pieces as far as Proton accepts them. delivery() maps the client's
 * disposition to an acknowledgement event, or sends the message again through settle(). The
 * outbound queue, the buffer in flight and the credit counters are shared by all of these paths.
 */
package jeus.jms.extension.amqp.protocol;

import java.util.LinkedList;

import javax.jms.JMSException;

import jeus.jms.common.message.MessageUtil;
import jeus.jms.common.message.admin.MessageHandleEvent;
import jeus.jms.common.message.admin.SyncMessageRequestMessage;
import jeus.jms.extension.amqp.AmqpServer;
import jeus.jms.extension.amqp.JeusMessage_JMSAmqp;
import jeus.jms.extension.amqp.message.EncodedMessage;
import jeus.jms.extension.amqp.message.OutboundTransformer;
import jeus.jms.extension.amqp.message.buffer.Buffer;
import jeus.jms.server.message.ServerMessage;

import org.apache.qpid.proton.amqp.messaging.Accepted;
import org.apache.qpid.proton.amqp.messaging.Modified;
import org.apache.qpid.proton.amqp.messaging.Rejected;
import org.apache.qpid.proton.amqp.messaging.Released;
import org.apache.qpid.proton.amqp.transaction.TransactionalState;
import org.apache.qpid.proton.amqp.transport.DeliveryState;
import org.apache.qpid.proton.amqp.transport.ReceiverSettleMode;
import org.apache.qpid.proton.amqp.transport.SenderSettleMode;
import org.apache.qpid.proton.engine.Delivery;
import org.apache.qpid.proton.engine.Sender;

public final class AmqpSender extends AmqpAbstractLink<Sender> {

    /**
     * Tag for presettled deliveries, which need no tag because they are never tracked for a
     * disposition.
     */
    private static final byte[] EMPTY_BYTE_ARRAY = new byte[0];

    /**
     * Generate a monotonically increasing byte array based on integers
     */
    private final AmqpTransferTagGenerator tagCache = new AmqpTransferTagGenerator();

    /**
     * One request instance is shared by every sender and sent once for each unit of credit.
     */
    private static final SyncMessageRequestMessage requestMessage = new SyncMessageRequestMessage(0L);

    /**
     * Messages waiting to be encoded, in dispatch order; re-sent messages are added at the tail.
     */
    private final LinkedList<ServerMessage> outbound = new LinkedList<>();

    private int senderId;
    private AmqpConsumer consumer;

    /**
     * Number of receive requests already sent to the consumer and not yet answered by a message.
     */
    private int currentCreditRequest;

    private int logicalDeliveryCount;

    // Whether deliveries are sent already settled.
    private final boolean presettle;

    private boolean draining;

    /**
     * Encoded bytes of the message being sent and its Proton delivery; both are null between
     * messages.
     */
    private Buffer currentBuffer;
    private Delivery currentDelivery;

    /**
     * Create a new instance of an AMQP Sender endpoint.
     *
     * @param session The {@link AmqpSession} that manages this sender.
     * @param senderId The unique ID value assigned to this sender.
     * @param protonSender The Proton Sender instance that backs this resource.
     */
    public AmqpSender(AmqpSession session, int senderId, Sender protonSender) {
        super(session, protonSender);
        this.senderId = senderId;

        // Mirror the remote sender settle mode.
        protonLink.setReceiverSettleMode(ReceiverSettleMode.FIRST);
        protonLink.setSenderSettleMode(protonLink.getRemoteSenderSettleMode());

        // Determine whether deliveries are presettled
        presettle = protonLink.getSenderSettleMode() == SenderSettleMode.SETTLED;
    }

    @Override
    public void flow() throws Exception {
        // The credit is the link's total: only what no receive request asks for yet is asked for.
        int credit = getEndpoint().getCredit();
        // Example: credit 5 with 2 requests outstanding sends 3 more requests and leaves the count
        // at 5.
        for (; currentCreditRequest < credit; currentCreditRequest++) {
            consumer.handleMessage(requestMessage);
        }
        pumpOutbound();
        // A drain asked for is answered at once when nothing is left to send.
        if (getEndpoint().getDrain() && outbound.isEmpty() && currentBuffer == null) {
            getEndpoint().drained();
        }
    }

    /**
     * Called from the thread that dispatches the message: the driver's thread queues and sends it.
     */
    public void addToOutbound(ServerMessage message) {
        if (message == null) {
            return;
        }
        AmqpServer.getInstance().execute(() -> {
            // the message answers one receive request
            currentCreditRequest--;
            outbound.add(message);
            pumpOutbound();
        });
    }

    /**
     * Loops until the link closes, Proton takes no more bytes, or the queue is empty. Each pass
     * first finishes the buffer in flight and then encodes the next queued message.
     */
    public void pumpOutbound() {
        while (!isClosed()) {
            while (currentBuffer != null) {
                int sent = this.getEndpoint().send(currentBuffer.data, currentBuffer.offset, currentBuffer.length);
                // A send of zero bytes means Proton's window is full; the rest of the buffer waits
                // for the next flow() or delivery() call.
                if (sent <= 0) {
                    return;
                } else {
                    currentBuffer.moveHead(sent);
                }
                if (currentBuffer.length == 0) {
                    // A presettled delivery is acknowledged with result 50 as soon as its last
                    // byte is written. Any other delivery is advanced and waits for the client's
                    // disposition.
                    if (presettle) {
                        settle(currentDelivery, (byte) 50);
                    } else {
                        getEndpoint().advance();
                    }

                    currentBuffer = null;
                    currentDelivery = null;
                    logicalDeliveryCount++;
                }
            }

            if (outbound.isEmpty()) {
                return;
            }

            ServerMessage jmsMessage = outbound.removeFirst();

            try {
                // A null entry marks the end of a drain: the drain is reported and both counters
                // are reset.
                if (jmsMessage == null) {
                    if (logger.isLoggable(JeusMessage_JMSAmqp._3501_LEVEL)) {
                        logger.log(JeusMessage_JMSAmqp._3501_LEVEL, JeusMessage_JMSAmqp._3501, this);
                    }
                    getEndpoint().drained();
                    draining = false;
                    currentCreditRequest = 0;
                    logicalDeliveryCount = 0;
                    continue;
                }

                if (logger.isLoggable(JeusMessage_JMSAmqp._3502_LEVEL)) {
                    logger.log(JeusMessage_JMSAmqp._3502_LEVEL, JeusMessage_JMSAmqp._3502,
                            new Object[] { this, draining, getEndpoint().getDrain(), getEndpoint().getCredit(),
                                    getEndpoint().getRemoteCredit(), getEndpoint().getQueued() });
                }

                // While draining with no credit left, the drain is reported and the counters are
                // reset, but the current message is still encoded below.
                if (draining && getEndpoint().getCredit() == 0) {
                    if (logger.isLoggable(JeusMessage_JMSAmqp._3503_LEVEL)) {
                        logger.log(JeusMessage_JMSAmqp._3503_LEVEL, JeusMessage_JMSAmqp._3503);
                    }
                    getEndpoint().drained();
                    draining = false;
                    currentCreditRequest = 0;
                    logicalDeliveryCount = 0;
                }

                // ensure message is in readable mode
                jmsMessage.setReadOnlyBody(true);

                EncodedMessage amqpEncodedMessage = OutboundTransformer.transform(jmsMessage);
                // When encoding gives null or no bytes, no delivery is created, and the message
                // has already left the queue.
                if (amqpEncodedMessage != null && amqpEncodedMessage.getLength() > 0) {
                    currentBuffer = new Buffer(amqpEncodedMessage.getArray(), amqpEncodedMessage.getArrayOffset(),
                            amqpEncodedMessage.getLength());
                    if (presettle) {
                        currentDelivery = getEndpoint().delivery(EMPTY_BYTE_ARRAY, 0, 0);
                    } else {
                        byte[] tag = tagCache.getNextTag();
                        currentDelivery = getEndpoint().delivery(tag, 0, tag.length);
                    }
                    // The delivery keeps the message so that delivery() and settle() can recover
                    // it from the client's disposition.
                    currentDelivery.setContext(jmsMessage);
                    currentDelivery.setMessageFormat((int) amqpEncodedMessage.getMessageFormat());
                }
            } catch (Exception e) {
                if (logger.isLoggable(JeusMessage_JMSAmqp._3902_LEVEL)) {
                    logger.log(JeusMessage_JMSAmqp._3902_LEVEL, JeusMessage_JMSAmqp._3902, e.getMessage());
                }
                try {
                    // An encoding failure is reported to the consumer as result 52 for that
                    // message ID.
                    consumer.handleMessage(MessageUtil.createEventMessage((byte) 52, jmsMessage.getMessageID()));
                } catch (JMSException je) {
                    if (logger.isLoggable(JeusMessage_JMSAmqp._3903_LEVEL)) {
                        logger.log(JeusMessage_JMSAmqp._3903_LEVEL, JeusMessage_JMSAmqp._3903, (byte) 52, consumer);
                    }
                }
            }
        }
    }

    @Override
    public void delivery(Delivery delivery) {
        ServerMessage message = (ServerMessage) delivery.getContext();
        DeliveryState state = delivery.getRemoteState();

        // Transactional states are ignored.
        if (!(state instanceof TransactionalState)) {
            if (state instanceof Accepted || delivery.remotelySettled()) {
                if (logger.isLoggable(JeusMessage_JMSAmqp._3504_LEVEL)) {
                    logger.log(JeusMessage_JMSAmqp._3504_LEVEL, JeusMessage_JMSAmqp._3504, state);
                }
                // An acceptance is echoed only when the client has not yet settled, since a
                // remotely settled delivery needs no reply.
                if (!delivery.remotelySettled()) {
                    delivery.disposition(Accepted.getInstance());
                }
                settle(delivery, (byte) 50);
            } else if (state instanceof Rejected) {
                if (logger.isLoggable(JeusMessage_JMSAmqp._3505_LEVEL)) {
                    logger.log(JeusMessage_JMSAmqp._3505_LEVEL, JeusMessage_JMSAmqp._3505, state);
                }
                settle(delivery, (byte) 52);
            } else if (state instanceof Released) {
                if (logger.isLoggable(JeusMessage_JMSAmqp._3506_LEVEL)) {
                    logger.log(JeusMessage_JMSAmqp._3506_LEVEL, JeusMessage_JMSAmqp._3506, state);
                }
                settle(delivery, (byte) -1);
            } else if (state instanceof Modified) {
                Modified modified = (Modified) state;
                // Only an explicit deliveryFailed of true raises the delivery count; a null value
                // leaves it unchanged.
                if (Boolean.TRUE.equals(modified.getDeliveryFailed())) {
                    message.increaseDeliveryCount();
                }

                if (logger.isLoggable(JeusMessage_JMSAmqp._3507_LEVEL)) {
                    logger.log(JeusMessage_JMSAmqp._3507_LEVEL, JeusMessage_JMSAmqp._3507, state, message.getDeliveryCount());
                }

                byte ackResult = -1;
                Boolean undeliverableHere = modified.getUndeliverableHere();
                // With undeliverableHere set, the result is 52; otherwise it is -1, as for
                // Released, and the message is sent again.
                if (undeliverableHere != null && undeliverableHere) {
                    ackResult = 52;
                }
                settle(delivery, ackResult);
            }
        }

        pumpOutbound();
    }

    private void settle(Delivery delivery, byte ackResult) {
        // Return the tag for reuse once the remote side has settled.
        byte[] tag = delivery.getTag();
        // A tag goes back to the cache only after the client has settled the delivery; presettled
        // deliveries carry the empty tag and are skipped.
        if (tag != null && tag.length > 0 && delivery.remotelySettled()) {
            tagCache.returnTag(tag);
        }

        // Result -1 settles the delivery locally and puts its message at the tail of the queue.
        // This path returns before the socket flush below; when the link is closed it falls
        // through to that flush.
        if (ackResult == -1) {
            delivery.settle();

            if (!isClosed()) {
                synchronized (outbound) {
                    outbound.addLast((ServerMessage) delivery.getContext());
                }

                pumpOutbound();
                return;
            }
        } else {
            try {
                ServerMessage message = (ServerMessage) delivery.getContext();
                MessageHandleEvent ack = MessageUtil.createEventMessage(ackResult, message.getMessageID());
                // Any other result becomes an event for the consumer, and the delivery is settled
                // only if that call succeeds.
                consumer.handleMessage(ack);
                delivery.settle();
            } catch (JMSException e) {
                if (logger.isLoggable(JeusMessage_JMSAmqp._3903_LEVEL)) {
                    logger.log(JeusMessage_JMSAmqp._3903_LEVEL, JeusMessage_JMSAmqp._3903, ackResult, consumer);
                }
                // When the consumer cannot take the acknowledgement, the whole link is closed.
                getEndpoint().close();
            }
        }

        // Flushes the settlement and any new frames out to the connection.
        session.pumpProtonToSocket();
    }

    /**
     * @return the consumer
     */
    public AmqpConsumer getConsumer() {
        return consumer;
    }

    /**
     * @param consumer the consumer to set
     */
    public void setConsumer(AmqpConsumer consumer) {
        this.consumer = consumer;
    }

    @Override
    public String toString() {
        // The text is "S" plus the sender ID, then the Proton link.
        return "S" + (senderId) + "." + protonLink;
    }
}
