/*
 * Writes messages to a remote client entry over a blocking transport and adds server-side
 * subscription hooks around the base class's processing: the subscription listener hears of each
 * subscription message before processing and after an eligible one is dispatched, and a message
 * whose execution failed is recovered.
 */
package jeus.jms.server.comm;

import jeus.jms.common.JMSRemoteEntry;
import jeus.jms.common.comm.BlockingMessageWriter;
import jeus.jms.common.message.IntermediateSendMessage;
import jeus.jms.common.message.MessageContainer;
import jeus.jms.server.message.SubscriptionEvent;
import jeus.jms.server.message.SubscriptionMessage;
import jeus.jms.server.message.SubscriptionMessageEventListener;
import jeus.transport.MessageTransport;

public class ServerBlockingMessageWriter extends BlockingMessageWriter<JMSRemoteEntry> {

	public ServerBlockingMessageWriter(JMSRemoteEntry remoteEntry, MessageTransport transport) {
		super(remoteEntry, transport);
	}
	
	@Override
	public void executionFailed(MessageContainer message, Throwable t) {
		super.executionFailed(message, t);
		// Recovery follows the base class's failure handling.
		recover(message);
	}
	
	@Override
	public void preProcess(MessageContainer message) {
		if (message.isSubscriptionMessage()) {
			// An IntermediateSendMessage wraps the subscription message, so its inner container is
			// what the listener receives.
			MessageContainer subscriptionMessage = message instanceof IntermediateSendMessage ? ((IntermediateSendMessage) message)
					.getMessageContainer() : message;
			SubscriptionMessageEventListener eventListener = SubscriptionMessage.getSubscriptionMessageEventListener();
			if (eventListener != null) {
				eventListener.onBeforeDispatch((SubscriptionMessage)subscriptionMessage);
			}
		}
		super.preProcess(message);
		// The dispatched event and after-dispatch callback fire only once the base class has
		// processed a non-routing, unexpired message marked EOF.
		if (message.isSubscriptionMessage() && !message.isRouting() && !message.isExpired() && message.isEOF()) {
			MessageContainer subscriptionMessage = message instanceof IntermediateSendMessage ? ((IntermediateSendMessage) message)
					.getMessageContainer() : message;
			((SubscriptionMessage) subscriptionMessage).onSubscriptionEvent(SubscriptionEvent.DISPATCHED);
			SubscriptionMessageEventListener eventListener = SubscriptionMessage.getSubscriptionMessageEventListener();
			if (eventListener != null) {
				eventListener.onAfterDispatch((SubscriptionMessage)subscriptionMessage);
			}
		}
	}
}
