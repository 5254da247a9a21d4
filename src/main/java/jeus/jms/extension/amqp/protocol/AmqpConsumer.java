/*
 * Connects a subscription on the server to an AMQP sender link. Messages that the subscription
 * manager dispatches are passed to the sender's outbound queue, and admin acknowledgement events
 * are unpacked into single message ids. A transacted acknowledgement is enlisted with the session
 * together with the subscription manager. A plain one is acknowledged at once through the
 * inherited acknowledge.
 */
package jeus.jms.extension.amqp.protocol;

import javax.jms.JMSException;

import jeus.jms.common.message.MessageContainer;
import jeus.jms.common.message.MessageID;
import jeus.jms.common.message.admin.AdminMessage;
import jeus.jms.common.message.admin.MultipleMessageHandleEvent;
import jeus.jms.common.message.admin.SingleMessageHandleEvent;
import jeus.jms.common.util.log.JeusMessage_JMS5;
import jeus.jms.extension.amqp.AmqpServer;
import jeus.jms.extension.amqp.JeusMessage_JMSAmqp;
import jeus.jms.server.AbstractConsumer;
import jeus.jms.server.manager.DispatchableSubscriptionManager;
import jeus.jms.server.message.ServerMessage;

public final class AmqpConsumer extends AbstractConsumer {
    private final AmqpSession session;
    private final AmqpSender sender;

    public AmqpConsumer(DispatchableSubscriptionManager manager, AmqpSession session, AmqpSender sender, int consumerId) {
        // The consumer takes the AMQP entry id and the owning connection's id, and is named after
        // its session plus .C and the consumer id.
        super(manager, AmqpServer.getAmqpEntryId(), session.getConnection().getConnectionId(), consumerId, session + ".C" + consumerId);
        this.session = session;
        this.sender = sender;
    }

    @Override
    public void sendData(MessageContainer message) throws JMSException {
        if(logger.isLoggable(JeusMessage_JMSAmqp._4001_LEVEL)) {
            logger.log(JeusMessage_JMSAmqp._4001_LEVEL, JeusMessage_JMSAmqp._4001, message);
        }
        // The container must be a ServerMessage, since the cast fails otherwise.
        sender.addToOutbound((ServerMessage)message);
    }

    @Override
    public void handleMessage(MessageContainer packet) throws JMSException {
        AdminMessage message = (AdminMessage) packet;
        // Operation 50 carries one message id and 66 a list of them; any other operation goes to
        // the superclass.
        switch (message.getOperationID()) {
            case 50: {
                acknowledge((SingleMessageHandleEvent)message);
                break;
            }
            case 66: {
                acknowledge((MultipleMessageHandleEvent)message);
                break;
            }
            default: {
                super.handleMessage(message);
                break;
            }
        }
    }

    private void acknowledge(MultipleMessageHandleEvent message) throws JMSException {
        boolean transacted = message.isTransacted();

        // Every id in the event shares the event's transacted flag and is handled in list order.
        for (MessageID messageID : message.getMessageIDs()) {
            handleAcknowlege(transacted, messageID);
        }
    }

    private void acknowledge(SingleMessageHandleEvent message) throws JMSException {
        boolean transacted = message.isTransacted();
        MessageID messageID = message.getMessageID();
        handleAcknowlege(transacted, messageID);
    }


    /**
     * Transacted ids are only enlisted with the session here; non-transacted ones are acknowledged
     * immediately.
     */
    void handleAcknowlege(boolean transacted, MessageID messageID) throws JMSException {
        if (transacted) {
            if(logger.isLoggable(JeusMessage_JMS5._5942_LEVEL)) {
                logger.log(JeusMessage_JMS5._5942_LEVEL, JeusMessage_JMS5._5942, messageID);
            }
            session.enlistConsumer(messageID, manager);
        } else {
            if(logger.isLoggable(JeusMessage_JMS5._5941_LEVEL)) {
                logger.log(JeusMessage_JMS5._5941_LEVEL, JeusMessage_JMS5._5941, messageID);
            }
            acknowledge(messageID);
        }
    }

    public AmqpSession getSession() {
        return session;
    }

    public AmqpSender getSender() {
        return sender;
    }
}
