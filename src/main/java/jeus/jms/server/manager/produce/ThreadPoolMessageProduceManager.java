/*
 * Produce manager that hands each message to a MessageProduceQueue run on the internal serial
 * executor. It adds no init or shutdown work, and its constructor does not call init.
 */
package jeus.jms.server.manager.produce;

import javax.jms.JMSException;

import jeus.jms.server.message.ServerMessage;

public class ThreadPoolMessageProduceManager extends MessageProduceManager {
	private MessageProduceQueue produceQueue = new MessageProduceQueue();

	protected ThreadPoolMessageProduceManager() {
	}
	@Override
	public void handleMessageInternal(ServerMessage message) throws JMSException {
		produceQueue.enqueue(message);
	}
}
