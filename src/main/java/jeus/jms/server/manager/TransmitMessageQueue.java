package jeus.jms.server.manager;

import javax.jms.JMSException;

import jeus.jms.server.message.ServerMessage;

/**
 * This class is for transmit messages.
 */
public class TransmitMessageQueue<T extends ServerMessage> extends DispatchMessageQueue<T> {
	/**
	 * @see jeus.jms.server.manager.DispatchMessageQueue#preProcess(ServerMessage)
	 */
	public boolean preProcess(T message) {
		// Every message is accepted unchanged. process and postProcess also succeed without doing
		// any work.
		return true;
	}

	/**
	 * @see jeus.util.collection.queue.ExecutableQueueBlock#process(java.lang.Object)
	 */
	@Override
	public boolean process(T message) throws JMSException {
		// do nothing
		return true;
	}

	/**
	 * @see jeus.util.collection.queue.ExecutableQueueBlock#postProcess(java.lang.Object, int)
	 */
	@Override
	public boolean postProcess(T message, int result) {
		// do nothing
		return true;
	}

	/**
	 * @see jeus.util.collection.queue.ExecutableQueueBlock#prepareExecution()
	 */
	public boolean prepareExecution() {
		// Execution is always allowed, so queued messages are never held back here.
		return true;
	}

	/**
	 * @see jeus.util.collection.queue.ExecutableQueueBlock#executionEnded()
	 */
	public void executionEnded() {
		// do nothing
	}
}
