/*
 * Runs the same store-then-deliver pipeline as the Disruptor path, on the internal serial
 * executor. enqueue adds a message to the store queue and schedules it. Each run checks and
 * collects messages that need persistence and passes accepted ones to the delivery queue. At the
 * end of the run it writes the collected batch and schedules delivery. Delivery calls the produce
 * handler with endOfBatch true for every message, so each reply and persistent emitter is sent at
 * once rather than grouped. Each inner queue reuses one event object for all its messages.
 */
package jeus.jms.server.manager.produce;

import jeus.jms.common.message.MessageID;
import jeus.jms.common.util.JMSExceptionFactory;
import jeus.jms.common.util.log.JeusMessage_JMS;
import jeus.jms.server.manager.DestinationManager;
import jeus.jms.server.manager.DestinationUtil;
import jeus.jms.server.manager.ThreadExecuteManager;
import jeus.jms.server.message.ServerMessage;
import jeus.util.AppendedLinkedHashMap;
import jeus.util.collection.queue.ExecutableQueue;
import jeus.util.collection.queue.QueueProcessor;

public class MessageProduceQueue {

	private final InnerStoreQueue storeQueue;
	private final InnerDeliveryQueue deliveryQueue;

	public MessageProduceQueue() {
		storeQueue = new InnerStoreQueue();
		deliveryQueue = new InnerDeliveryQueue();
	}

	public void enqueue(ServerMessage message) {
		storeQueue.enqueue(message);
		// Scheduling after each enqueue lets a single run pick up several queued messages.
		ThreadExecuteManager.getInternalSerialExecutor().execute(storeQueue);
	}

	private class InnerStoreQueue extends ExecutableQueue<MessageID, ServerMessage> implements QueueProcessor<ServerMessage> {
		private final MessageStoreHandler storeHandler;
		private final MessageProduceEvent event;
		private int batchCount;
		private DestinationManager dummyManager;

		private InnerStoreQueue() {
			storeHandler = new MessageStoreHandler();
			event = new MessageProduceEvent();
			batchCount = 0;

			queue = new AppendedLinkedHashMap();
			setMessageProcessor(this);
		}

		@Override
		public boolean preProcess(ServerMessage serverMessage) {
			// The store path calls addToBatch directly, so a failed check shows up as an
			// exception, not on this event.
			event.produceMessage(serverMessage);
			return true;
		}

		@Override
		public boolean process(ServerMessage serverMessage) throws Exception {
			storeHandler.addToBatch(serverMessage, serverMessage.getDestinationManager());
			return true;
		}

		@Override
		public boolean postProcess(ServerMessage serverMessage, int result) {
			switch (result) {
				case 0:
					deliveryQueue.enqueue(serverMessage);
					// batchCount decides in executionEnded whether a store write is due.
					batchCount++;
					return true;
				default:
					// Any result other than 0 fails the message with a fixed store error code and
					// does not pass it to delivery.
					serverMessage.failed(JMSExceptionFactory.createJMSException(JeusMessage_JMS._6001));
					return false;
			}
		}

		@Override
		public void onException(ServerMessage serverMessage, Exception e) {
			serverMessage.failed(JMSExceptionFactory.createJMSException(e));
		}

		@Override
		public void onFail(ServerMessage serverMessage, Throwable throwable) {
			serverMessage.failed(JMSExceptionFactory.createJMSException(new Exception(throwable)));
		}

		public boolean prepareExecution() {
			if (dummyManager == null) {
				// The manager named JEUSMQ_DLQ is looked up until found and only serves as the
				// store target for batchStore. The batch can hold messages of any destination.
				dummyManager = DestinationUtil.getDestinationManagerWithoutException("JEUSMQ_DLQ");
			}
			return true;
		}

		public void executionEnded() {
			// Without that manager the batch stays in storeHandler and waits for a later run, and
			// delivery waits with it.
			if (dummyManager != null && batchCount > 0){
				// The batch is written before delivery is scheduled, so persisted messages are
				// stored before they are distributed and acknowledged.
				storeHandler.batchStore(dummyManager);
			} else if (batchCount > 0) {
				return;
			}
			// When nothing was accepted, delivery is still scheduled.
			ThreadExecuteManager.getInternalSerialExecutor().execute(deliveryQueue);
		}
	}

	private class InnerDeliveryQueue extends ExecutableQueue<MessageID, ServerMessage> implements QueueProcessor<ServerMessage> {
		private final MessageProduceHandler produceHandler;
		private final MessageProduceEvent event;

		private InnerDeliveryQueue() {
			produceHandler = new MessageProduceHandler();
			event = new MessageProduceEvent();

			queue = new AppendedLinkedHashMap();
			setMessageProcessor(this);
		}

		@Override
		public boolean preProcess(ServerMessage serverMessage) {
			event.produceMessage(serverMessage);
			return true;
		}

		@Override
		public boolean process(ServerMessage serverMessage) throws Exception {
			// Sequence 0 with endOfBatch true makes the handler send acknowledgements and fire
			// persistent emitters for each message on its own.
			produceHandler.onEvent(event, 0, true);
			// Nothing in this queue marks the event failed, so this returns true. The handler
			// reports its own failures on the message.
			return event.isSucceed();
		}

		@Override
		public boolean postProcess(ServerMessage serverMessage, int result) {
			switch (result) {
				case 0:
					return true;
				default:
					// A non-zero result fails the message with a fixed delivery error code.
					serverMessage.failed(JMSExceptionFactory.createJMSException(JeusMessage_JMS._6002));
					return false;
			}
		}

		@Override
		public void onException(ServerMessage serverMessage, Exception e) {
			serverMessage.failed(JMSExceptionFactory.createJMSException(e));
		}

		@Override
		public void onFail(ServerMessage serverMessage, Throwable throwable) {
			serverMessage.failed(JMSExceptionFactory.createJMSException(new Exception(throwable)));
		}

		public boolean prepareExecution() {
			return true;
		}

		public void executionEnded() {
		}
	}
}
