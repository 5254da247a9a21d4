/*
 * Writes messages to a remote client over a non-blocking transport. Writes run on the shared
 * event-driven executor, and a failed execution passes the message to recover. preProcess wraps
 * the parent's preprocessing with subscription dispatch hooks: the listener's before-dispatch
 * call, then after the parent step the DISPATCHED event and the after-dispatch call. sendMessage
 * can swap an intermediate file send for a full client copy before the parent writes it.
 */
package jeus.jms.server.comm;

import java.io.IOException;

import jeus.jms.common.JMSRemoteEntry;
import jeus.jms.common.comm.MessageWriter;
import jeus.jms.common.message.FileMessageImpl;
import jeus.jms.common.message.IntermediateSendMessage;
import jeus.jms.common.message.MessageContainer;
import jeus.jms.common.util.SerialExecutor;
import jeus.jms.server.manager.ThreadExecuteManager;
import jeus.jms.server.message.ServerMessage;
import jeus.jms.server.message.SubscriptionEvent;
import jeus.jms.server.message.SubscriptionMessage;
import jeus.jms.server.message.SubscriptionMessageEventListener;
import jeus.transport.MessageTransport;

/**
 * The writer of a remote client on a non-blocking channel: writes run on the event-driven
 * executor.
 */
public class ServerNIOMessageWriter extends MessageWriter<JMSRemoteEntry> {
    public ServerNIOMessageWriter(JMSRemoteEntry entry, MessageTransport transport) {
        super(entry, transport);
    }

    @Override
    public void executionFailed(MessageContainer message, Throwable t) {
        recover(message);
    }

    /**
     * Serialized into NIO buffers.
     */
    @Override
    public IntermediateSendMessage getWritableMessage(MessageContainer packet) throws IOException {
        return packet.getWritableMessage(true);
    }

    @Override
    protected SerialExecutor getWriteExecutor() {
        return ThreadExecuteManager.getEventDrivenExecutor();
    }

    @Override
    public void preProcess(MessageContainer message) {
        // An intermediate send wraps the real subscription message, so it is unwrapped before the
        // listener sees it.
        if (message.isSubscriptionMessage()) {
            MessageContainer subscriptionMessage = message;
            if (message instanceof IntermediateSendMessage)
                subscriptionMessage = ((IntermediateSendMessage)message).getMessageContainer();

            SubscriptionMessageEventListener eventListener = SubscriptionMessage.getSubscriptionMessageEventListener();
            if (eventListener != null)
                eventListener.onBeforeDispatch((SubscriptionMessage)subscriptionMessage);
        }

        super.preProcess(message);

        // DISPATCHED fires only after the parent step, and only when the final part (EOF) of a
        // message that is not client-routed and not expired goes out. Partial chunks, expired
        // messages and client-routed messages get the before hook only.
        if (message.isSubscriptionMessage() && !message.isClientRouting() && !message.isExpired() && message.isEOF()) {
            MessageContainer subscriptionMessage = message;
            if (message instanceof IntermediateSendMessage)
                subscriptionMessage = ((IntermediateSendMessage)message).getMessageContainer();
            ((SubscriptionMessage)subscriptionMessage).onSubscriptionEvent(SubscriptionEvent.DISPATCHED);

            SubscriptionMessageEventListener eventListener = SubscriptionMessage.getSubscriptionMessageEventListener();
            if (eventListener != null)
                eventListener.onAfterDispatch((SubscriptionMessage)subscriptionMessage);
        }
    }

    /**
     * An intermediate send of a file message (type 70) wrapping a server message
     * is replaced by a full client copy of that message before it is written.
     */
    @Override
    protected void sendMessage(MessageContainer message) throws IOException {
        if (message instanceof IntermediateSendMessage && message.getMessageType() == 70) {
            MessageContainer messageContainer = ((IntermediateSendMessage)message).getMessageContainer();
            if (messageContainer instanceof ServerMessage) {
                FileMessageImpl fileMsg = (FileMessageImpl)((ServerMessage)messageContainer).getClientMessageCopy(false);
                // The copy has its URL-only flag cleared before it replaces the intermediate
                // message.
                fileMsg.setURLOnly(false);
                message = fileMsg;
            }
        }
        super.sendMessage(message);
    }
}
