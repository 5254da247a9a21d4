package jeus.jms.common.util;

import javax.jms.JMSException;

import jeus.jms.common.message.MessageContainer;

/**
 * A request passed on to another entry. It keeps the observer ID the request had at its origin
 * and puts it back on the reply before the handler routes the reply home.
 */
public class JMSRouteRequest extends JMSAsyncRequest {
	private final int originalObserverID;

	public JMSRouteRequest(MessageContainer request, MessageHandler handler, int originalObserverID) {
		super(request, handler);
		this.originalObserverID = originalObserverID;
	}

	@Override
	public boolean messageArrived(MessageContainer reply) {
		reply.setObserverID(originalObserverID);
		return super.messageArrived(reply);
	}

	@Override
	public void messageFailed(MessageContainer mc, JMSException ex) {
		mc.setObserverID(originalObserverID);
		super.messageFailed(mc, ex);
	}
}
