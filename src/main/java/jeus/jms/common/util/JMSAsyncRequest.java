package jeus.jms.common.util;

import javax.jms.JMSException;

import jeus.jms.common.message.MessageContainer;
import jeus.jms.common.message.admin.AdminMessage;

/**
 * A request whose reply is handed to a MessageHandler on arrival.
 */
public class JMSAsyncRequest extends JMSRequest {
	protected final MessageHandler handler;

	public JMSAsyncRequest(MessageContainer request, MessageHandler handler) {
		super(request);
		this.handler = handler;
	}

	/**
	 * A reply that carries a failure goes to handleException.
	 */
	@Override
	public boolean messageArrived(MessageContainer reply) {
		if (reply instanceof AdminMessage && ((AdminMessage) reply).getException() != null) {
			handler.handleException(reply, ((AdminMessage) reply).getException());
			return true;
		}
		try {
			handler.handleMessage(reply);
		} catch (JMSException e) {
			handler.handleException(reply, e);
		}
		return true;
	}

	@Override
	public void messageFailed(MessageContainer mc, JMSException ex) {
		handler.handleException(mc, ex);
	}
}
