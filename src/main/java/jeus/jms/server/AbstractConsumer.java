package jeus.jms.server;

import javax.jms.JMSException;

import jeus.jms.common.message.MessageContainer;
import jeus.jms.common.message.MessageID;
import jeus.jms.common.message.MessageUtil;
import jeus.jms.common.message.admin.AdminMessage;
import jeus.jms.common.message.admin.MultipleMessageHandleEvent;
import jeus.jms.common.message.admin.SingleMessageHandleEvent;
import jeus.jms.common.util.JMSExceptionFactory;
import jeus.jms.common.util.MessageHandler;
import jeus.jms.common.util.log.JeusMessage_JMS;
import jeus.jms.common.util.log.JeusMessage_JMS5;
import jeus.jms.common.util.log.LogUtils;
import jeus.jms.server.manager.SubscriptionManager;
import jeus.jms.server.mbean.JMSEndPointResource;
import jeus.jms.server.mbean.stats.JMSEndpointStatsHolder;

/**
 * A consumer attached to one subscription manager, for one client connection. It handles the
 * consumer requests of its client (start, stop, close, receive, listener, return and poison) and
 * sends the messages that the manager dispatches to it through sendData.
 */
public abstract class AbstractConsumer extends MessageDispatcher implements MessageHandler {
	protected final long entryID;
	protected final int connectionID;
	protected final int consumerID;
	protected String consumerName;

	protected JMSEndPointResource mbean;
	protected JMSEndpointStatsHolder stats;

	/**
	 * The creation reply, sent again when the client reconnects.
	 */
	protected volatile AdminMessage reply;

	protected AbstractConsumer(SubscriptionManager manager, long entryID, int connectionID, int consumerID) {
		this(manager, entryID, connectionID, consumerID, null);
	}

	protected AbstractConsumer(SubscriptionManager manager, long entryID, int connectionID, int consumerID,
			String consumerName) {
		super(manager);
		this.entryID = entryID;
		this.connectionID = connectionID;
		this.consumerID = consumerID;
		this.consumerName = consumerName;
	}

	/**
	 * Registers the MBean and attaches this consumer to its subscription manager. When the manager
	 * refuses (another consumer is active), the MBean is removed again.
	 */
	public void activate() throws JMSException {
		registerMBean();
		try {
			manager.activate(this);
		} catch (JMSException e) {
			destroyMBean();
			throw e;
		}
	}

	/**
	 * Detaches from the subscription manager and removes the MBean.
	 */
	public void shutdown() {
		prepareShutdown();
		destroyMBean();
	}

	/**
	 * The client closes the consumer.
	 */
	public void closeConsumer() {
		shutdown();
	}

	public abstract void sendData(MessageContainer message) throws JMSException;

	/**
	 * The manager asks to stop the client from consuming what it already holds; nothing to do by
	 * default.
	 */
	public void suspend() throws JMSException {
	}

	/**
	 * The manager is closing and drops this consumer right after this call, so nothing more reaches
	 * it.
	 */
	public void subscriptionClosed() {
	}

	void registerMBean() throws JMSException {
	}

	void destroyMBean() {
		if (mbean == null)
			return;

		mbean.destroyMBean();
		mbean = null;
	}

	public void setReply(AdminMessage reply) {
		this.reply = reply;
	}

	/**
	 * Resends the creation reply with its sent flag cleared. A send failure is dropped.
	 */
	public void onFailover() {
		try {
			if (reply != null) {
				reply.setSent(false);
				sendReply(reply);
			}
		} catch (JMSException ignored) {
		}
	}

	/**
	 * The client's transport failed. Nothing to do: the entry keeps the consumer for the client to
	 * reconnect.
	 */
	public void onException(Exception e) {
	}

	public long getEntryID() {
		return entryID;
	}

	public int getConnectionID() {
		return connectionID;
	}

	public int getConsumerID() {
		return consumerID;
	}

	/**
	 * A request is answered with the message itself once handled, except a receive request, which
	 * the manager answers with the message it dispatches.
	 */
	@Override
	public void handleMessage(MessageContainer packet) throws JMSException {
		AdminMessage message = (AdminMessage) packet;
		switch (message.getOperationID()) {
		case 4:
			startConsumer(false);
			break;
		case 5:
			stopConsumer();
			break;
		case 6:
			closeConsumer();
			break;
		case 32:
			syncRequest(message);
			return;
		case 33:
			asyncRequest(message);
			break;
		case 34:
			suspendDispatch();
			break;
		case 35:
			resumeDispatch(true);
			break;
		case 48:
			returnBack((SingleMessageHandleEvent) message);
			break;
		case 64:
			returnBack((MultipleMessageHandleEvent) message);
			break;
		case 49:
			poisonedMessage((SingleMessageHandleEvent) message);
			break;
		case 65:
			poisonedMessage((MultipleMessageHandleEvent) message);
			break;
		case 51:
			recover(((SingleMessageHandleEvent) message).getMessageID());
			break;
		case 67:
			for (MessageID messageID : ((MultipleMessageHandleEvent) message).getMessageIDs()) {
				recover(messageID);
			}
			break;
		default:
			throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._3100, Byte.toString(message.getOperationID()));
		}
		if (message.isRequestMessage()) {
			sendReply(message);
		}
	}

	/**
	 * A failed request is answered with the exception.
	 */
	@Override
	public void handleException(MessageContainer packet, JMSException e) {
		if (LogUtils.isLoggable(logger, JeusMessage_JMS5._6853_LEVEL)) {
			LogUtils.log(logger, JeusMessage_JMS5._6853_LEVEL, JeusMessage_JMS5._6853, packet, this, e);
		}
		if (packet.isRequestMessage()) {
			try {
				AdminMessage failure = MessageUtil.createAdminMessage(packet.getMetaHeader());
				failure.setException(e);
				sendReply(failure);
			} catch (JMSException ignored) {
			}
		}
	}

	@Override
	public String toString() {
		return consumerName;
	}
}
