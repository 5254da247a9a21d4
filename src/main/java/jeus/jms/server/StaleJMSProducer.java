/*
 * Handles messages whose producer can no longer be found, producing the permitted kinds straight
 * to their destination manager and dead-lettering those whose destination is invalid.
 */
package jeus.jms.server;

import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;

import jeus.jms.common.destination.DestinationIdentity;
import jeus.jms.common.message.MessageContainer;
import jeus.jms.common.util.MessageHandler;
import jeus.jms.common.util.log.JeusMessage_JMS5;
import jeus.jms.common.util.log.LogUtils;
import jeus.jms.server.manager.DestinationManager;
import jeus.jms.server.manager.DestinationUtil;
import jeus.jms.server.message.ServerMessage;
import jeus.util.logging.JeusLogger;

public class StaleJMSProducer implements MessageHandler {
	private static final JeusLogger logger = LogUtils.getLogger(StaleJMSProducer.class);

	private static final StaleJMSProducer instance = new StaleJMSProducer();

	/**
	 * It keeps no state, so one instance serves every unknown producer.
	 */
	public static StaleJMSProducer getInstance() {
		return instance;
	}

	@Override
	public void handleMessage(MessageContainer packet) throws JMSException {
		// Admin messages are ignored, both here and in handleException.
		if (packet.isAdminMessage())
			return;
		ServerMessage message = (ServerMessage) packet;
		message.init();
		// A message is refused if it is server- or client-routed, transacted or not a notify
		// message, unless its JMS_JEUS_USE_LPQ property is true; for example a transacted message
		// without that property throws, while the same message with it set is produced.
		if ((message.isServerRouting() || message.isClientRouting() || message.isTransacted()
				|| !message.isNotifyMessage()) && !message.getBooleanProperty("JMS_JEUS_USE_LPQ")) {
			throw new JMSException("failed to find producer. it maybe closed.");
		}

		DestinationIdentity destination = message.getDestination();
		DestinationManager manager = DestinationUtil.getDestinationManager(destination);
		manager.produce(message);
	}

	@Override
	public void handleException(MessageContainer packet, JMSException e) {
		if (LogUtils.isLoggable(logger, JeusMessage_JMS5._5911_LEVEL)) {
			LogUtils.log(logger, JeusMessage_JMS5._5911_LEVEL, JeusMessage_JMS5._5911, packet, e);
		}

		if (packet.isAdminMessage())
			return;
		// Only an InvalidDestinationException sends the message to the dead letter queue; other
		// errors are just logged.
		if (e instanceof InvalidDestinationException) {
			DestinationManager manager = DestinationUtil.getDeadLetterQueue();
			manager.enqueue((ServerMessage) packet);
		}
	}
}
