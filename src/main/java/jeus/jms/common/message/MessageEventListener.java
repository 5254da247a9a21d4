package jeus.jms.common.message;

/**
 * Told what becomes of a message on its way through the queues and writers.
 */
public interface MessageEventListener {

	void onEnqueued(MessageContainer message);

	void onFailed(MessageContainer message, Throwable t);
}
