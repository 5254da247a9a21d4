/*
 * Server-side consumer that belongs to one `JMSSession` and reaches its client only through that
 * session. Outgoing messages are tagged with the consumer target and the consumer id.
 * Acknowledgements inside a transaction are enlisted in the session; others are acknowledged at
 * once. Statistics are registered with the session, either under a consumer MBean or on their own.
 * A suspend request is a blocking admin round trip whose reply may carry messages to return.
 */
package jeus.jms.server;

import javax.jms.JMSException;
import javax.management.InstanceAlreadyExistsException;

import jeus.jms.common.message.MessageContainer;
import jeus.jms.common.message.MessageID;
import jeus.jms.common.message.MetaHeader;
import jeus.jms.common.message.admin.AdminMessage;
import jeus.jms.common.message.admin.MessageManagementMessage;
import jeus.jms.common.message.admin.MultipleMessageHandleEvent;
import jeus.jms.common.message.admin.SingleMessageHandleEvent;
import jeus.jms.common.util.JMSExceptionFactory;
import jeus.jms.common.util.log.JeusMessage_JMS;
import jeus.jms.common.util.log.JeusMessage_JMS5;
import jeus.jms.common.util.log.LogUtils;
import jeus.jms.server.manager.SubscriptionManager;
import jeus.jms.server.mbean.JMSConsumerResource;
import jeus.jms.server.mbean.JMSSessionResource;

public class JMSMessageConsumer extends JMSConsumer {
	private final JMSSession session;

	public JMSMessageConsumer(SubscriptionManager manager, JMSSession session, long entryID, int connectionID, int consumerID) {
		super(manager, entryID, connectionID, consumerID);
		this.session = session;
		// Uses the session's string form, so a session printing as "X" with consumer id 5 gives
		// "X.C5".
		this.consumerName = session + ".C" + consumerID;
	}

	public JMSSession getSession() {
		return session;
	}
	
	@Override
	public void handleException(MessageContainer packet, JMSException e) {
		super.handleException(packet, e);
		// Packets reaching here must be `AdminMessage` instances, since the cast would fail for
		// any other type.
		checkTransacted((AdminMessage) packet);
	}
	
	private void checkTransacted(AdminMessage message) {
		// Only operations 50 and 66 are checked, and only a true boolean flag marks the session's
		// transaction as failed; any other id is ignored.
		switch(message.getOperationID()) {
		case 50:
		case 66:
			boolean isTransacted = message.getBooleanFlag();
			if (isTransacted)
				session.failedTransaction();
			break;
		}
	}
	
	@Override
	void handleAcknowlege(boolean transacted, MessageID messageID) throws JMSException {
		if (transacted) {
			if (LogUtils.isLoggable(logger, JeusMessage_JMS5._5942_LEVEL))
				LogUtils.log(logger, JeusMessage_JMS5._5942_LEVEL, JeusMessage_JMS5._5942, messageID);
			// Within a transaction, the message is enlisted with the session and its subscription
			// manager, and the acknowledgement takes effect only when the session does so.
			session.enlistConsumer(messageID, manager);
		} else {
			if (LogUtils.isLoggable(logger, JeusMessage_JMS5._5941_LEVEL))
				LogUtils.log(logger, JeusMessage_JMS5._5941_LEVEL, JeusMessage_JMS5._5941, messageID);
			acknowledge(messageID);
		}
	}
	
	@Override
	public void closeConsumer() {
		// Shuts down before leaving the session's consumer table.
		shutdown();
		session.removeConsumer(consumerID);
	}
	
	@Override
	void registerMBean() throws JMSException {
		JMSSessionResource sessionResource = session.getMBeanObject();
		// If the session has an MBean, a consumer MBean is created under it and supplies the
		// stats, and a duplicate name becomes a `JMSException`. Otherwise, standalone stats are
		// built from the subscription's destination name and durability; either way, the session
		// receives them.
		if (sessionResource != null) {
			try {
				mbean = JMSConsumerResource.createMBean(consumerName, session.getMBeanObject(), this);
				stats = mbean.getStatsHolder();
			} catch (InstanceAlreadyExistsException e) {
				throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._5, this, 11);
			}
		} else {
			SubscriptionManager subscription = getSubscriptionManager();
			stats = JMSConsumerResource.createStats(
				consumerName, subscription.getDestinationName(), subscription.isDurable());
		}
		
		session.addJMSConsumerStats(stats);
	}
	
	@Override
	void destroyMBean() {
		super.destroyMBean();
		session.removeJMSConsumerStats(stats);
	}
	
	@Override
	public void sendData(MessageContainer message) throws JMSException {
		// Marks the message for the client-side consumer with this id before the session sends it.
		message.setTargetID(MetaHeader.CONSUMER);
		message.setConsumerID(consumerID);
		session.sendMessage(message);
	}
	
	public AdminMessage sendAdminMessage(MessageContainer message) throws JMSException {
		message.setConsumerID(consumerID);
		// Blocks until the session returns the reply.
		return session.sendAndWaitReply(message);
	}
	
	@Override
	protected void sendSuspendRequest() throws JMSException {
		byte opcode = -49;
		// The request names this consumer and its destination and is addressed to the connection
		// as a request.
		AdminMessage admin = new MessageManagementMessage(opcode, manager.getDestinationName(), consumerID);
		admin.setTargetID(MetaHeader.CONNECTION);
		admin.setRequestFlag(true);
		AdminMessage rep = sendAdminMessage(admin);
		// An echoed -49 means nothing comes back. Replies 48 and 64 carry a single event or a
		// multiple event, handed to `returnBack`, and any other reply becomes a `JMSException`
		// with its operation id and exception.
		switch(rep.getOperationID()) {
		case -49 :
			return;
		case 48 : 		
			returnBack((SingleMessageHandleEvent) rep);
			break;
		case 64 : 
			returnBack((MultipleMessageHandleEvent) rep);
			break;
		default :
			throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._3100, rep.getOperationID(), rep.getException());
		}
	}
}
