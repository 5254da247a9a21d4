package jeus.jms.server;

import javax.jms.JMSException;

import jeus.jms.common.message.MessageContainer;
import jeus.jms.common.util.JMSExceptionFactory;
import jeus.jms.common.util.MessageHandler;
import jeus.jms.common.util.log.JeusMessage_JMS;
import jeus.jms.common.util.log.JeusMessage_JMS5;
import jeus.jms.common.util.log.LogUtils;
import jeus.util.logging.JeusLogger;

/**
 * Stands in for a consumer that is already closed or was never created. Every packet sent to it is
 * refused, so a request gets a failed reply from the session.
 */
public class StaleJMSConsumer implements MessageHandler {
	private static final JeusLogger logger = LogUtils.getLogger(StaleJMSConsumer.class);

	@Override
	public void handleMessage(MessageContainer packet) throws JMSException {
		throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._4247);
	}

	@Override
	public void handleException(MessageContainer packet, JMSException e) {
		if (LogUtils.isLoggable(logger, JeusMessage_JMS5._5912_LEVEL)) {
			LogUtils.log(logger, JeusMessage_JMS5._5912_LEVEL, JeusMessage_JMS5._5912, packet, e);
		}
	}
}
