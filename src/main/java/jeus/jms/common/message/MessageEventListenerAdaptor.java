package jeus.jms.common.message;

/**
 * A MessageEventListener that ignores every event; subclasses override the ones they need.
 */
public class MessageEventListenerAdaptor implements MessageEventListener {

	public void onEnqueued(MessageContainer message) {
	}

	public void onFailed(MessageContainer message, Throwable t) {
	}
}
