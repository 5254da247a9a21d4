/*
 * Base lifecycle for the produce pipeline. createManager picks the Disruptor or thread-pool
 * implementation from a property. init and shutdown run the subclass hooks, and handleMessage logs
 * the message ID and then delegates to the subclass.
 */
package jeus.jms.server.manager.produce;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.jms.JMSException;

import jeus.jms.common.JeusJMSProperties;
import jeus.jms.common.util.log.JeusMessage_JMS5;
import jeus.jms.server.message.ServerMessage;
import jeus.util.logging.JeusLogger;

public abstract class MessageProduceManager {
	protected static final JeusLogger logger = JeusLogger.getLogger(MessageProduceManager.class);

	private final AtomicBoolean running = new AtomicBoolean(false);

	public static MessageProduceManager createManager() {
		if (JeusJMSProperties.DISRUPTOR_ENABLE) {
			return new DisruptorMessageProduceManager();
		} else {
			return new ThreadPoolMessageProduceManager();
		}
	}

	public void init() {
		// compareAndSet makes repeated or concurrent init calls run initInternal at most once
		// until shutdown. The Disruptor constructor already calls init, so a later call does
		// nothing.
		if (running.compareAndSet(false, true)) {
			initInternal();
		}
	}

	protected void initInternal() {
	}

	public void handleMessage(ServerMessage message) throws JMSException {
		if(logger.isLoggable(JeusMessage_JMS5._7260_LEVEL)) {
			logger.log(JeusMessage_JMS5._7260_LEVEL, JeusMessage_JMS5._7260, message.getMessageID());
		}
		handleMessageInternal(message);
	}

	protected abstract void handleMessageInternal(ServerMessage message) throws JMSException;

	public void shutdown() {
		// The hook runs only while running is true, so a second call, or a call made before init,
		// does nothing.
		if (running.compareAndSet(true, false)) {
			shutdownInternal();
		}
	}

	protected void shutdownInternal() {
	}
}
