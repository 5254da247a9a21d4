/*
 * Logs, rather than rethrows, exceptions raised by Disruptor event handlers, at start and at
 * shutdown, each only when its message level is enabled. Because handleEventException swallows the
 * error, the failing event goes no further but the consumer carries on with later sequences.
 */
package jeus.jms.server.manager.produce;

import jeus.jms.common.util.log.JeusMessage_JMS5;
import com.lmax.disruptor.ExceptionHandler;
import jeus.util.logging.JeusLogger;

public class MessageProduceExceptionHandler implements ExceptionHandler {

	private static JeusLogger logger = JeusLogger.getLogger(MessageProduceExceptionHandler.class);

	@Override
	public void handleEventException(Throwable ex, long sequence, Object event) {
		if (logger.isLoggable(JeusMessage_JMS5._5781_LEVEL)) {
			logger.log(JeusMessage_JMS5._5781_LEVEL, JeusMessage_JMS5._5781, event, ex);
		}
	}

	@Override
	public void handleOnStartException(Throwable ex) {
		if (logger.isLoggable(JeusMessage_JMS5._5782_LEVEL)) {
			logger.log(JeusMessage_JMS5._5782_LEVEL, JeusMessage_JMS5._5782, ex);
		}
	}

	@Override
	public void handleOnShutdownException(Throwable ex) {
		if (logger.isLoggable(JeusMessage_JMS5._5783_LEVEL)) {
			logger.log(JeusMessage_JMS5._5783_LEVEL, JeusMessage_JMS5._5783, ex);
		}
	}
}
