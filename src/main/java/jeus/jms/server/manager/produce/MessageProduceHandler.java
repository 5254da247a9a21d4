/*
 * Second pipeline stage, run by the Disruptor and also called directly by the delivery queue. For
 * each message it hands the message to its destination manager, builds an acknowledgement reply,
 * and groups replies per client entry into batch messages. Those batches are sent at the end of a
 * batch or when one fills. Emitters for persistent messages are held per destination name and
 * fired together at batch end, while other emitters fire right after acknowledgement. Both maps
 * are plain HashMaps changed without locking, so each instance relies on being called from one
 * thread at a time.
 */
package jeus.jms.server.manager.produce;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.jms.JMSException;

import jeus.jms.common.message.BatchMessage;
import jeus.jms.common.message.MetaHeader;
import jeus.jms.common.message.admin.MessageHandleEvent;
import jeus.jms.common.message.admin.SingleAcknowledgeMessage;
import jeus.jms.common.util.log.JeusMessage_JMS5;
import jeus.jms.server.AbstractProducer;
import jeus.jms.server.JMSClientEntry;
import jeus.jms.server.JMSEngine;
import jeus.jms.server.manager.DestinationManager;
import jeus.jms.server.message.ServerMessage;
import jeus.jms.common.util.EventEmitter;
import com.lmax.disruptor.EventHandler;
import jeus.util.logging.JeusLogger;

public class MessageProduceHandler implements EventHandler<MessageProduceEvent> {
	JeusLogger logger = JeusLogger.getLogger(MessageProduceHandler.class);
	private HashMap<String, EventEmitter> batchDistributeEventEmitter = new HashMap<>();
	private HashMap<Long, BatchMessage> batchMessages = new HashMap<>();

	@Override
	public void onEvent(MessageProduceEvent event, long sequence, boolean endOfBatch) throws Exception {
		ServerMessage message = event.getMessage();
		if (event.isSucceed()) {
			try {
				EventEmitter emitter = distribute(message, endOfBatch);
				// The reply is built and queued before the emitter fires.
				acknowledge(endOfBatch, message);
				if(emitter != null) {
					emitter.emit();
				}
			} catch (JMSException e) {
				message.failed(e);
			}
		} else {
			message.failed(event.getCause());
		}
	}

	private EventEmitter distribute(ServerMessage message, boolean endOfBatch) throws JMSException {
		message.setBatchProduceEnable(true);
		DestinationManager manager = message.getDestinationManager();
		if (logger.isLoggable(JeusMessage_JMS5._7262_LEVEL)) {
			logger.log(JeusMessage_JMS5._7262_LEVEL, JeusMessage_JMS5._7262, message.getMessageID(), manager);
		}
		EventEmitter emitter = manager.produce(message, false);
		// For a null emitter or a non-persistent message, the emitter is returned for immediate
		// firing. A persistent message's emitter is deferred to batch end, and null is returned so
		// the caller does not fire it as well.
		if (emitter == null || !message.isPersistent()) {
			return emitter;
		} else {
			handleBatchArriveEvent(message, endOfBatch, emitter);
			return null;
		}

	}

	private void handleBatchArriveEvent(ServerMessage message, boolean endOfBatch, EventEmitter emitter) {
		// Only the first emitter seen per destination local name is kept. Later emitters for that
		// name in the same batch are neither stored nor fired.
		if (!batchDistributeEventEmitter.containsKey(message.getDestination().getLocalName())) {
			batchDistributeEventEmitter.put(message.getDestination().getLocalName(), emitter);
		}
		// At batch end every held emitter fires and the map is cleared. Without endOfBatch they
		// wait for a later event.
		if (endOfBatch) {
			for (EventEmitter eventEmitter : batchDistributeEventEmitter.values()) {
				if (logger.isLoggable(JeusMessage_JMS5._7264_LEVEL)) {
					logger.log(JeusMessage_JMS5._7264_LEVEL, JeusMessage_JMS5._7264, eventEmitter);
				}
				eventEmitter.emit();
			}
			batchDistributeEventEmitter.clear();
		}
	}

	private MessageHandleEvent createAcknowledge(ServerMessage message) {
		SingleAcknowledgeMessage reply = new SingleAcknowledgeMessage(message.getMetaHeader().getClone(), message.getMessageID().getClone());
		reply.setPersisted(message.isPersisted());
		reply.setRequestFlag(false);
		((AbstractProducer) message.getMessageHandler()).setDeliveryReply(reply);
		reply.setSessionID(message.getSessionID());
		reply.setConnectionID(message.getConnectionID());
		return reply;
	}

	private void acknowledge(boolean endOfBatch, ServerMessage message) throws IOException, JMSException {
		if (logger.isLoggable(JeusMessage_JMS5._7263_LEVEL)) {
			logger.log(JeusMessage_JMS5._7263_LEVEL, JeusMessage_JMS5._7263, message.getMessageID());
		}
		MessageHandleEvent reply = createAcknowledge(message);
		// Replies are grouped by client entry ID, with one pending BatchMessage per entry.
		long entryId = message.getEntryID();
		BatchMessage batchMessage = batchMessages.get(entryId);
		if (batchMessage == null) {
			batchMessage = createBatchMessage(entryId);
			batchMessages.put(entryId, batchMessage);
		}
		reply.setSent(false);
		// A false return is handled as a full batch. Pending batches for every entry are flushed,
		// then a fresh batch is tried, and if even that rejects the reply it is sent alone.
		if (!batchMessage.addMessage(reply)) {
			acknowledgeBatch();
			batchMessage = createBatchMessage(entryId);
			if (batchMessage.addMessage(reply)) {
				batchMessages.put(entryId, batchMessage);
				// After a flush, the fresh batch is sent at once only at batch end; otherwise it
				// stays pending.
				if(endOfBatch) {
					acknowledgeBatch();
				}
			}else {
				acknowledgeSingle(entryId, reply);
			}
		}else {
			if(endOfBatch) {
				acknowledgeBatch();
			}
		}
	}

	private BatchMessage createBatchMessage(long entryId) throws IOException {
		MetaHeader metaHeader = new MetaHeader();
		metaHeader.setEntryID(entryId);
		metaHeader.setTargetID(MetaHeader.ENTRY);
		return new BatchMessage(metaHeader);
	}

	private void acknowledgeBatch() throws JMSException {
		for (Map.Entry<Long, BatchMessage> toBeSent : batchMessages.entrySet()) {
			final long id = toBeSent.getKey();
			JMSClientEntry entry = JMSEngine.getJMSServiceChannelManager().findClientEntry(id);
			// Batches for entries that can no longer be found are skipped, and the clear below
			// drops them.
			if(entry == null){
				continue;
			}

			toBeSent.getValue().disable();
			entry.sendData(toBeSent.getValue());
		}
		batchMessages.clear();
	}

	private void acknowledgeSingle(long entryID, MessageHandleEvent message) throws JMSException {
		JMSClientEntry entry = JMSEngine.getJMSServiceChannelManager().findClientEntry(entryID);
		if(entry == null){
			return;
		}
		entry.sendData(message);
	}
}
