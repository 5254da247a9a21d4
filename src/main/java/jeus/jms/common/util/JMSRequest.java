package jeus.jms.common.util;

import javax.jms.JMSException;

import jeus.jms.common.message.MessageContainer;
import jeus.jms.common.message.MetaHeader;

/**
 * An outbound request waiting for its reply. JMSRequestManager gives it the observer ID that the
 * request and its reply carry.
 */
public abstract class JMSRequest {
	protected final MessageContainer request;
	private volatile int observerID = -1;

	protected JMSRequest(MessageContainer request) {
		this.request = request;
	}

	public int getObserverID() {
		return observerID;
	}

	void setObserverID(int observerID) {
		this.observerID = observerID;
	}

	public MessageContainer getRequest() {
		return request;
	}

	public MetaHeader getMetaHeader() {
		return request.getMetaHeader();
	}

	public boolean isRequestMessage() {
		return request.isRequestMessage();
	}

	/**
	 * Takes the reply; false when the reply is not wanted any more.
	 */
	public abstract boolean messageArrived(MessageContainer reply);

	/**
	 * The request or its reply failed with the exception.
	 */
	public abstract void messageFailed(MessageContainer mc, JMSException ex);

	/**
	 * False while more replies are expected for this request.
	 */
	public boolean isDone() {
		return true;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + observerID + "]" + request;
	}
}
