package jeus.jms.common.util;

import javax.jms.JMSException;

import jeus.jms.common.message.MessageContainer;

/**
 * A request whose reply is handed to a MessageHandler on arrival.
 */
public class JMSAsyncRequest extends JMSRequest {
	protected final MessageHandler handler;

	public JMSAsyncRequest(MessageContainer request, MessageHandler handler) {
		super(request);
		this.handler = handler;
	}

	@Override
	public boolean messageArrived(MessageContainer reply) {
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
