/*
 * Puts acknowledgement handling in front of the base consumer's dispatch: opcodes 50 and 66 are
 * handled here, and every other opcode goes to AbstractConsumer.handleMessage. A suspend from the
 * manager becomes a request to the client through sendSuspendRequest.
 */
package jeus.jms.server;

import javax.jms.JMSException;

import jeus.jms.common.message.MessageContainer;
import jeus.jms.common.message.MessageID;
import jeus.jms.common.message.admin.AdminMessage;
import jeus.jms.common.message.admin.MultipleMessageHandleEvent;
import jeus.jms.common.message.admin.SingleMessageHandleEvent;
import jeus.jms.server.manager.SubscriptionManager;

/**
 * A consumer of a session. Besides the requests every consumer handles, it takes the client's
 * acknowledgements (50 and 66) and asks the client to hand back what it holds when the
 * subscription is suspended.
 */
public abstract class JMSConsumer extends AbstractConsumer implements FailoverListener {

	protected JMSConsumer(SubscriptionManager manager, long entryID, int connectionID, int consumerID) {
		super(manager, entryID, connectionID, consumerID);
	}

	@Override
	public void handleMessage(MessageContainer packet) throws JMSException {
		AdminMessage message = (AdminMessage) packet;
		switch (message.getOperationID()) {
		case 50:
			SingleMessageHandleEvent single = (SingleMessageHandleEvent) message;
			handleAcknowlege(single.isTransacted(), single.getMessageID());
			break;
		case 66:
			MultipleMessageHandleEvent multiple = (MultipleMessageHandleEvent) message;
			// Each ID of the batch is acknowledged with the batch's transacted flag; an exception
			// stops the remaining IDs and no reply is sent.
			for (MessageID messageID : multiple.getMessageIDs()) {
				handleAcknowlege(multiple.isTransacted(), messageID);
			}
			break;
		default:
			super.handleMessage(message);
			// Returns instead of breaking because the base method already replies to requests;
			// falling through would reply twice.
			return;
		}
		if (message.isRequestMessage()) {
			sendReply(message);
		}
	}

	abstract void handleAcknowlege(boolean transacted, MessageID messageID) throws JMSException;

	protected abstract void sendSuspendRequest() throws JMSException;

	@Override
	public void suspend() throws JMSException {
		sendSuspendRequest();
	}
}
