/*
 * First pipeline stage. It checks each message against its destination manager, collects messages
 * that must be persisted, and writes the collected list to the message store in one call. The
 * Disruptor path calls onEvent and writes at every batch end, while the thread-pool path calls
 * addToBatch and batchStore directly.
 */
package jeus.jms.server.manager.produce;

import java.util.ArrayList;
import java.util.List;

import javax.jms.JMSException;

import jeus.jms.common.JeusJMSProperties;
import jeus.jms.common.util.log.JeusMessage_JMS5;
import jeus.jms.server.manager.DestinationManager;
import jeus.jms.server.message.ServerMessage;
import com.lmax.disruptor.EventHandler;
import jeus.util.logging.JeusLogger;

public class MessageStoreHandler implements EventHandler<MessageProduceEvent> {
	JeusLogger logger = JeusLogger.getLogger(MessageStoreHandler.class);
	/**
	 * The list is sized to the ring buffer, since one Disruptor batch holds at most that many
	 * events.
	 */
	private List<ServerMessage> messages = new ArrayList<>(DisruptorMessageProduceManager.BUFFER_SIZE);

	@Override
	public void onEvent(MessageProduceEvent event, long sequence, boolean endOfBatch) throws Exception {
		ServerMessage message = event.getMessage();
		DestinationManager manager = message.getDestinationManager();
		try {
			addToBatch(message, manager);
		}catch (JMSException e) {
			// A failed check is recorded on the event rather than thrown, so the next stage
			// reports it and the batch is still stored.
			event.failMessage(e);
		}
		if (endOfBatch) {
			// The store comes from the last event's destination manager, even though the list can
			// hold messages of several destinations.
			batchStore(manager);
		}
	}

	public synchronized void addToBatch(ServerMessage message, DestinationManager manager) throws JMSException {
		manager.checkClosed();
		manager.checkCapacity(message.getTotalLength());
		// With FORCED_PERSISTENT every message that passes the checks is added, even one already
		// marked persisted. Otherwise only unpersisted messages that the manager says need
		// persistence are added.
		if (JeusJMSProperties.FORCED_PERSISTENT || (!message.isPersisted() && manager.needPersistent(message))) {
			if (logger.isLoggable(JeusMessage_JMS5._7261_LEVEL)) {
				logger.log(JeusMessage_JMS5._7261_LEVEL, JeusMessage_JMS5._7261, message.getMessageID());
			}
			messages.add(message);
			// The flag is set before the store write; the produce stage copies it into the reply.
			message.setPersisted(true);
		}
	}

	/**
	 * Synchronized with addToBatch so the list is not written and cleared while another thread is
	 * adding to it.
	 */
	public synchronized void batchStore(DestinationManager manager) {
		manager.getMessageStore().produce(messages);
		messages.clear();
	}
}
