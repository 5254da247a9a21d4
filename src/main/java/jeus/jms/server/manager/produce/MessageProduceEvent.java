/*
 * Reusable carrier for one message through the stages. produceMessage clears any earlier failure
 * so a recycled event starts successful, and failMessage marks it failed for later stages.
 */
package jeus.jms.server.manager.produce;

import javax.jms.JMSException;

import jeus.jms.server.message.ServerMessage;

public class MessageProduceEvent {
	private ServerMessage message;
	private JMSException cause;

	public ServerMessage getMessage() {
		return message;
	}

	public void produceMessage(ServerMessage message) {
		this.message = message;
		this.cause = null;
	}

	public void failMessage(JMSException cause) {
		this.cause = cause;
	}

	public boolean isSucceed() {
		return cause == null;
	}

	public JMSException getCause() {
		return this.cause;
	}
}
