/*
 * Serially processes packets addressed to a JMS session, routing each to the producer, the
 * consumer or this handler according to the packet's local target ID. process resolves the handler
 * through findMessageHandler, calls its handleMessage, and on a JMSException passes the packet to
 * that same handler's handleException. Session-level packets are admin messages whose operation ID
 * selects a JMSSession or JMSClientEntry call; the returned admin message is sent back only when
 * the packet is a request. The failure paths in this class reply to request packets through the
 * JMSSession taken from the packet's handle scope.
 */
package jeus.jms.server;

import java.util.logging.Level;

import javax.jms.JMSException;

import jeus.jms.common.message.MessageContainer;
import jeus.jms.common.message.MessageUtil;
import jeus.jms.common.message.admin.AdminMessage;
import jeus.jms.common.message.admin.BrowseQueueMessage;
import jeus.jms.common.message.admin.CreateConsumerMessage;
import jeus.jms.common.message.admin.CreateProducerMessage;
import jeus.jms.common.message.admin.GlobalTransactionMessage;
import jeus.jms.common.message.admin.GlobalTransactionRecoverMessage;
import jeus.jms.common.message.admin.MultipleMessageHandleEvent;
import jeus.jms.common.message.admin.RequestMessageBrowseMessage;
import jeus.jms.common.message.admin.SingleMessageHandleEvent;
import jeus.jms.common.message.admin.UnsubscribeMessage;
import jeus.jms.common.message.admin.WaitForCompletionMessage;
import jeus.jms.common.util.JMSExceptionFactory;
import jeus.jms.common.util.MessageHandler;
import jeus.jms.common.util.MessageSerialExecutable;
import jeus.jms.common.util.log.JeusMessage_JMS;
import jeus.jms.common.util.log.JeusMessage_JMS5;
import jeus.jms.common.util.log.LogUtils;
import jeus.util.logging.JeusLogger;

final class JMSSessionMessageHandler extends MessageSerialExecutable<MessageContainer> implements MessageHandler {
	private static final JeusLogger logger = LogUtils.getLogger(JMSSessionMessageHandler.class);

	/**
	 * Returns the producer or consumer looked up by ID in the packet's handle scope, testing for
	 * AbstractSession before falling back to a JMSSession cast, or this handler for any other
	 * target.
	 */
	public MessageHandler findMessageHandler(MessageContainer message) throws JMSException {
		// The handle scope is a JMSSession or an AbstractSession (AMQP). Producer and consumer IDs
		// are read only for their own target.
		Object scope = message.getHandleScope();
		byte targetID = message.getLocalTargetID();

		// 47: producer target, 31: consumer target, anything else is handled by the session itself
		switch (targetID) {
		case 47:
			int producerID = message.getProducerID();
			return scope instanceof AbstractSession ? ((AbstractSession) scope).getProducer(producerID)
					: ((JMSSession) scope).getProducer(producerID);
		case 31:
			int consumerID = message.getConsumerID();
			return scope instanceof AbstractSession ? ((AbstractSession) scope).getConsumer(consumerID)
					: ((JMSSession) scope).getConsumer(consumerID);
		default:
			return this;
		}
	}

	@Override
	public boolean process(MessageContainer packet) throws Exception {
		// The handler that threw also handles the JMSException, so a producer or consumer error
		// goes to that producer or consumer rather than to the session; returning false marks the
		// packet as not processed, while exceptions other than JMSException leave the method.
		MessageHandler handler = findMessageHandler(packet);

		try {
			handler.handleMessage(packet);
			return true;
		} catch (JMSException e) {
			if (logger.isLoggable(Level.FINE) && LogUtils.isLoggable(logger, JeusMessage_JMS5._5005_LEVEL)) {
				LogUtils.log(logger, JeusMessage_JMS5._5005_LEVEL, JeusMessage_JMS5._5005,
						new Object[] { packet, this }, e);
			}
			handler.handleException(packet, e);
			return false;
		}
	}

	@Override
	public void exceptionOccurred(MessageContainer packet, JMSException ex) {
		if (LogUtils.isLoggable(logger, JeusMessage_JMS5._5006_LEVEL)) {
			LogUtils.log(logger, JeusMessage_JMS5._5006_LEVEL, JeusMessage_JMS5._5006, new Object[] { packet, this },
					ex);
		}

		// Only request packets expect an answer, so for others the failure is just logged; a
		// failure while sending the failed reply is logged and not rethrown.
		if (packet.isRequestMessage()) {
			try {
				JMSSession session = (JMSSession) packet.getHandleScope();
				session.sendFailedReply(packet, ex);
			} catch (JMSException e) {
				if (LogUtils.isLoggable(logger, JeusMessage_JMS5._5007_LEVEL)) {
					LogUtils.log(logger, JeusMessage_JMS5._5007_LEVEL, JeusMessage_JMS5._5007,
							new Object[] { packet, this }, e);
				}
			}
		}
	}

	@Override
	public void executionFailed(MessageContainer packet, Throwable t) {
		if (LogUtils.isLoggable(logger, JeusMessage_JMS5._5008_LEVEL)) {
			LogUtils.log(logger, JeusMessage_JMS5._5008_LEVEL, JeusMessage_JMS5._5008, new Object[] { packet, this },
					t);
		}

		if (packet.isRequestMessage()) {
			// The Throwable is wrapped in a JMSException carrying its text so it can travel in the
			// failed reply; a null Throwable gives the text "internal error by null".
			JMSException ex = new JMSException("internal error by " + (t != null ? t.toString() : null));
			try {
				JMSSession session = (JMSSession) packet.getHandleScope();
				session.sendFailedReply(packet, ex);
			} catch (JMSException e) {
				if (LogUtils.isLoggable(logger, JeusMessage_JMS5._5009_LEVEL)) {
					LogUtils.log(logger, JeusMessage_JMS5._5009_LEVEL, JeusMessage_JMS5._5009,
							new Object[] { packet, this }, e);
				}
			}
		}
	}

	@Override
	public void handleMessage(MessageContainer packet) throws JMSException {
		if (LogUtils.isLoggable(logger, JeusMessage_JMS5._5010_LEVEL)) {
			LogUtils.log(logger, JeusMessage_JMS5._5010_LEVEL, JeusMessage_JMS5._5010, new Object[] { packet, this });
		}

		// Every packet reaching this handler is treated as an AdminMessage, and the returned
		// result, not the packet, is what gets replied.
		AdminMessage result = handleAdminMessage((AdminMessage) packet);

		// For non-request packets the computed result is discarded and only the side effects of
		// the operation remain.
		if (packet.isRequestMessage()) {
			JMSSession session = (JMSSession) packet.getHandleScope();
			session.sendReply(result);
		}
	}

	private AdminMessage handleAdminMessage(AdminMessage message) throws JMSException {
		// Public admin messages never reach the switch below, and handlePublicAdminMessage rejects
		// all of them.
		if (message.isPublic()) {
			return handlePublicAdminMessage(message);
		}

		JMSSession session = (JMSSession) message.getHandleScope();

		switch (message.getOperationID()) {
		// Operation 1 needs no work: the request itself is returned and sent back as the reply.
		case 1:
			return message;
		case 4:
			return session.startSession(message);
		case 5:
			return session.stopSession(message);
		case 6:
			return session.closeSession(message);
		case 7:
			return session.getConnection().unsubscribe((UnsubscribeMessage) message);
		case 10:
			return session.createProducer((CreateProducerMessage) message);
		case 11:
			return session.createConsumer((CreateConsumerMessage) message);
		case 12:
			return session.createDurableConsumer((CreateConsumerMessage) message);

		case 22:
			return session.browseQueue((BrowseQueueMessage) message);
		case 23:
			return session.requestBrowsingMessage((RequestMessageBrowseMessage) message);
		case 50:
			return session.acknowledge((SingleMessageHandleEvent) message);
		case 66:
			return session.acknowledge((MultipleMessageHandleEvent) message);
		case 81:
			return session.commitLocalTransaction(message);
		case 82:
			return session.rollbackLocalTransaction(message);
		case 96:
			return session.startGlobalTransaction((GlobalTransactionMessage) message);
		case 97:
			return session.endGlobalTransaction((GlobalTransactionMessage) message);
		case 98:
			// Prepare, commit, rollback, forget and recover of global transactions go through
			// static JMSClientEntry methods given the session, while start and end are handled by
			// the session itself.
			return JMSClientEntry.prepareGlobalTransaction(session, (GlobalTransactionMessage) message);
		case 99:
			return JMSClientEntry.commitGlobalTransaction(session, (GlobalTransactionMessage) message);
		case 100:
			return JMSClientEntry.rollbackGlobalTransaction(session, (GlobalTransactionMessage) message);
		case 101:
			return JMSClientEntry.forgetGlobalTransaction(session, (GlobalTransactionMessage) message);
		case 102:
			return JMSClientEntry.recoverGloabalTransaction(session, (GlobalTransactionRecoverMessage) message);
		case 114:
			return session.waitForCompletion((WaitForCompletionMessage) message);

		default:
			// An unknown operation ID fails with message 3100 carrying the ID as a signed decimal
			// string, so a byte above 127 such as 0xFF appears as -1.
			throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._3100,
					Byte.toString(message.getOperationID()));
		}
	}

	private AdminMessage handlePublicAdminMessage(AdminMessage message) throws JMSException {
		// Always throws the same unknown-operation exception as the switch default, so no public
		// admin operation is supported here.
		throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._3100, Byte.toString(message.getOperationID()));
	}

	@Override
	public void handleException(MessageContainer packet, JMSException ex) {
		if (LogUtils.isLoggable(logger, JeusMessage_JMS5._5011_LEVEL)) {
			LogUtils.log(logger, JeusMessage_JMS5._5011_LEVEL, JeusMessage_JMS5._5011, new Object[] { packet, this },
					ex);
		}

		// The error reply is a fresh admin message built from the request's meta header with the
		// exception attached; if sending it fails, the error is only logged.
		if (packet.isRequestMessage()) {
			AdminMessage message = MessageUtil.createAdminMessage(packet.getMetaHeader());
			message.setException(ex);

			try {
				JMSSession session = (JMSSession) packet.getHandleScope();
				session.sendReply(message);
			} catch (JMSException e) {
				if (LogUtils.isLoggable(logger, JeusMessage_JMS5._5012_LEVEL)) {
					LogUtils.log(logger, JeusMessage_JMS5._5012_LEVEL, JeusMessage_JMS5._5012, message, e);
				}
			}
		}
	}

	@Override
	public String toString() {
		// Shows how many packets wait in this serial queue, for example SESSION.RCV.QUEUE[3].
		return "SESSION.RCV.QUEUE[" + this.size() + "]";
	}
}
