/*
 * Server-side producer owned by a `JMSSession`. `deliverDestination` gives each message an id from
 * its destination manager, then either enlists it in the session's transaction or produces it. It
 * records the success and fires the produce event last, all under `shutdownLock`, which `shutdown`
 * shares. Messages for temporary destinations take the client-routing path through the session.
 * The last reply and delivery reply are kept so `onFailover` can resend them.
 */
package jeus.jms.server;

import javax.jms.JMSException;

import jeus.jms.common.destination.DestinationIdentity;
import jeus.jms.common.message.MessageContainer;
import jeus.jms.common.message.MessageUtil;
import jeus.jms.common.message.MetaHeader;
import jeus.jms.common.message.admin.AdminMessage;
import jeus.jms.common.message.admin.MessageHandleEvent;
import jeus.jms.common.util.log.JeusMessage_JMS5;
import jeus.jms.common.util.log.LogUtils;
import jeus.jms.server.manager.DestinationManager;
import jeus.jms.server.manager.DestinationUtil;
import jeus.jms.server.message.ServerMessage;
import jeus.jms.common.util.EventEmitter;
import jeus.management.j2ee.J2EEManagedObject;

public class JMSProducer extends AbstractProducer implements FailoverListener {
	/**
	 * Volatile because other threads set it while `onFailover` reads it.
	 */
	private volatile AdminMessage reply;

	private volatile MessageHandleEvent deliveryReply;

	private final JMSSession session;

	/**
	 * Holds the first non-null global order key seen; later keys do not replace it.
	 */
	private String globalOrderKey;

	private final Object shutdownLock = new Object();

	JMSProducer(JMSSession session, String destName, long connectionID, int producerID) throws JMSException {
		super(destName, connectionID, producerID);
		this.session = session;
		this.producerName = session + ".P" + producerID;
		this.registerMBean();
	}

	public void handleException(MessageContainer packet, JMSException ex) {
		if (LogUtils.isLoggable(logger, JeusMessage_JMS5._7251_LEVEL))
			LogUtils.log(logger, JeusMessage_JMS5._7251_LEVEL, JeusMessage_JMS5._7251, packet, ex);
				
		// Admin packets get a failure reply built from their header; other packets are failed as
		// messages.
		if (packet.isAdminMessage()) {
			try {
				sendFailure(packet, ex);
			} catch (JMSException e) {
				if (LogUtils.isLoggable(logger, JeusMessage_JMS5._7252_LEVEL))
					LogUtils.log(logger, JeusMessage_JMS5._7252_LEVEL, JeusMessage_JMS5._7252, packet, e);
			}
		} else {
			failedMessage((ServerMessage) packet, ex);
		}
	}

	void deliverDestination(ServerMessage message) throws JMSException {
		// Holding the same lock as `shutdown` keeps MBean destruction from interleaving with a
		// delivery.
		synchronized (shutdownLock) {
			DestinationIdentity destination = message.getDestination();
			DestinationManager manager = DestinationUtil.getDestinationManager(destination);
			message.setId(manager.createUniqueID());
			EventEmitter emitter = null;
			if (message.isTransacted()) {
				session.enlistProducer(message, manager);
			} else {
				// Only non-transacted messages get an emitter, and `emit` runs last, after
				// `succeededMessage`.
				emitter = manager.produce(message, false);
			}

			String globalOrderKey = message.getGlobalOrderKey();
			if (this.globalOrderKey == null && globalOrderKey != null) {
				this.globalOrderKey = globalOrderKey;
			}

			succeededMessage(message);

			if (emitter != null)
				emitter.emit();
		}
	}

	protected void clientRouting(ServerMessage message) throws JMSException {
		if (LogUtils.isLoggable(logger, JeusMessage_JMS5._7253_LEVEL))
			LogUtils.log(logger, JeusMessage_JMS5._7253_LEVEL, JeusMessage_JMS5._7253, message);
		prepareClientRouting(message);

		if (message.isTransacted()) {
			session.enlistTemporaryProducer(message);
			// A transacted message is enlisted and acknowledged at once with a cloned meta header;
			// a non-transacted one goes to the session as a routing request.
			acknowledge((MetaHeader) message.getMetaHeader().clone(), message.getMessageID());
		} else {
			session.sendRoutingRequest(this, message);
		}
	}

	void checkMessageRouting(ServerMessage message) throws JMSException {
		DestinationIdentity destination = message.getDestination();
		// Client routing is chosen only when the destination is temporary.
		message.setClientRouting(destination.isTemporary());
	}

	void failedMessage(ServerMessage message, JMSException ex) {
		// A failed transacted message marks the whole session transaction as failed.
		if (message.isTransacted())
			session.failedTransaction();

		super.failedMessage(message, ex);
	}

	void registerMBean() throws JMSException {
		super.registerMBean();
		session.addJMSProducerStats(stats);
	}

	void destroyMBean() {
		super.destroyMBean();
		session.removeJMSProducerStats(stats);
	}

	void stopProducer(AdminMessage message) throws JMSException {
		// A reply is sent only if the sender asked for one.
		if (message.isRequestMessage())
			sendReplyMessage(message);
	}

	void closeProducer(AdminMessage message) throws JMSException {
		// The producer is shut down and removed from the session before any reply goes out.
		shutdown();
		session.removeProducer(producerID);
		
		if (message.isRequestMessage())
			sendReplyMessage(message);
	}

	void increateMessageCounter() {
		super.increateMessageCounter();
		// Counts the message for both this producer and its session.
		session.increaseMessage();
	}

	void sendReplyMessage(AdminMessage message) throws JMSException {
		if (LogUtils.isLoggable(logger, JeusMessage_JMS5._7255_LEVEL))
			LogUtils.log(logger, JeusMessage_JMS5._7255_LEVEL, JeusMessage_JMS5._7255, message);
		// Clearing the request flag turns the same message into the reply.
		message.setRequestFlag(false);

		session.sendMessage(message);
	}

	J2EEManagedObject getParentMBeanObject() {
		return session.getMBeanObject();
	}

	private void sendFailure(MessageContainer message, JMSException exception) throws JMSException {
		// The reply reuses the original message's meta header and carries the exception.
		AdminMessage reply = MessageUtil.createAdminMessage(message.getMetaHeader());
		reply.setException(exception);
		sendReplyMessage(reply);
	}

	public void setReply(AdminMessage reply) {
		this.reply = reply;
	}

	public void setDeliveryReply(MessageHandleEvent reply) {
		this.deliveryReply = reply;
	}

	@Override
	public void onFailover() {
		try {
			// Both replies are resent with their sent flag cleared. If the first resend throws,
			// the second is skipped and the error is dropped.
			if (reply != null) {
				reply.setSent(false);
				sendReplyMessage(reply);
			}

			if (deliveryReply != null) {
				deliveryReply.setSent(false);
				sendReplyMessage(deliveryReply);
			}
		} catch (JMSException e) {
			// do nothing
		}
	}

	public void onException(Exception e) {
		// do nothing
	}

	void shutdown() {
		// Shares the delivery lock, so the MBean is not destroyed in the middle of a delivery.
		synchronized (shutdownLock) {
			this.destroyMBean();
		}
	}
}
