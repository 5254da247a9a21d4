package jeus.jms.server.manager;

import javax.jms.JMSException;

import jeus.jms.common.util.JMSExceptionFactory;
import jeus.jms.common.util.SerialTimer;
import jeus.jms.common.util.log.JeusMessage_JMS;
import jeus.jms.server.message.ServerMessage;
import jeus.util.logging.JeusLogger;

/**
 * When a held message's time runs out, it fails. On cancel, the held messages go back to their
 * handlers.
 */
public class SuspendedMessageHandler extends SerialTimer<ServerMessage> {
	private static final JeusLogger logger = JeusLogger.getLogger(SuspendedMessageHandler.class);

	public void processTask(ServerMessage message) {
		JMSException e = JMSExceptionFactory.createJMSException(JeusMessage_JMS._12, message.getDestinationManager(),
				(short) 14);
		message.failed(e);
	}

	public void handleCanceledTask() {
		for (ServerMessage message : tasks.values()) {
			try {
				message.getMessageHandler().handleMessage(message);
			} catch (JMSException e) {
				message.failed(e);
			}
		}
	}
}
