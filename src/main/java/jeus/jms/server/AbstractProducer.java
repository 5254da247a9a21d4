package jeus.jms.server;

import javax.jms.JMSException;

import jeus.jms.common.destination.DestinationIdentity;
import jeus.jms.common.message.MessageContainer;
import jeus.jms.common.message.MessageID;
import jeus.jms.common.message.MessageUtil;
import jeus.jms.common.message.MetaHeader;
import jeus.jms.common.message.admin.AdminMessage;
import jeus.jms.common.message.admin.MessageHandleEvent;
import jeus.jms.common.util.EventEmitter;
import jeus.jms.common.util.JMSExceptionFactory;
import jeus.jms.common.util.MessageHandler;
import jeus.jms.common.util.log.JeusMessage_JMS;
import jeus.jms.common.util.log.JeusMessage_JMS5;
import jeus.jms.common.util.log.LogUtils;
import jeus.jms.server.manager.DestinationManager;
import jeus.jms.server.manager.DestinationUtil;
import jeus.jms.server.mbean.stats.JMSEndpointStatsHolder;
import jeus.jms.server.mbean.stats.JMSProducerStatsHolder;
import jeus.jms.server.message.ServerMessage;
import jeus.util.logging.JeusLogger;

/**
 * A producer of a client: each message it receives goes to its destination, or to the client
 * that owns it when the destination is temporary, and the sender gets an acknowledgement (event
 * 50) when it waits for one.
 */
public abstract class AbstractProducer implements MessageHandler {
	protected static final JeusLogger logger = LogUtils.getLogger(AbstractProducer.class);

	protected final String destName;
	protected final long connectionID;
	protected final int producerID;
	protected String producerName;
	protected JMSEndpointStatsHolder stats;

	protected AbstractProducer(String destName, long connectionID, int producerID) {
		this.destName = destName;
		this.connectionID = connectionID;
		this.producerID = producerID;
	}

	protected AbstractProducer(int producerID, String producerName, String destName) {
		this(destName, -1L, producerID);
		this.producerName = producerName;
		this.stats = new JMSProducerStatsHolder(producerName, destName);
	}

	/**
	 * Admin packets stop or close the producer, or carry the owner's answer to a message routed to
	 * a temporary destination, which goes back to the sender. Any other packet is a message to
	 * produce: a transacted one is enlisted in the session's transaction.
	 */
	@Override
	public void handleMessage(MessageContainer packet) throws JMSException {
		if (packet.isAdminMessage()) {
			AdminMessage message = (AdminMessage) packet;
			switch (message.getOperationID()) {
			case 5:
				stopProducer(message);
				break;
			case 6:
				closeProducer(message);
				break;
			case 50:
			case 51:
				sendReplyMessage(message);
				break;
			default:
				throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._3100, Byte.toString(message.getOperationID()));
			}
			return;
		}

		ServerMessage message = (ServerMessage) packet;
		message.init();
		increateMessageCounter();
		checkMessageRouting(message);
		if (message.isClientRouting()) {
			clientRouting(message);
		} else if (message.isTransacted()) {
			deliverDestination(message);
		} else {
			produce(message);
		}
	}

	/**
	 * Hands the message to the produce pipeline, which stores it, produces it to its destination
	 * and acknowledges it to the sender through this producer.
	 */
	private void produce(ServerMessage message) throws JMSException {
		DestinationManager manager = DestinationUtil.getDestinationManager(message.getDestination());
		manager.checkProductionSuspended();
		message.setId(manager.createUniqueID());
		message.setDestinationManager(manager);
		message.setMessageHandler(this);
		JMSEngine.getMessageProduceManager().handleMessage(message);
	}

	@Override
	public void handleException(MessageContainer packet, JMSException ex) {
		if (LogUtils.isLoggable(logger, JeusMessage_JMS5._7251_LEVEL))
			LogUtils.log(logger, JeusMessage_JMS5._7251_LEVEL, JeusMessage_JMS5._7251, packet, ex);
		if (!packet.isAdminMessage()) {
			failedMessage((ServerMessage) packet, ex);
		}
	}

	void deliverDestination(ServerMessage message) throws JMSException {
		DestinationManager manager = DestinationUtil.getDestinationManager(message.getDestination());
		manager.checkProductionSuspended();
		message.setId(manager.createUniqueID());
		EventEmitter emitter = null;
		if (message.isTransacted()) {
			enlistTxMessage(message);
		} else {
			emitter = manager.produce(message, false);
		}
		succeededMessage(message);
		if (emitter != null)
			emitter.emit();
	}

	protected void enlistTxMessage(ServerMessage message) throws JMSException {
	}

	protected void clientRouting(ServerMessage message) throws JMSException {
	}

	void checkMessageRouting(ServerMessage message) throws JMSException {
	}

	/**
	 * Addresses the message to the connection of the client that owns its temporary destination.
	 */
	void prepareClientRouting(ServerMessage message) {
		DestinationIdentity destination = message.getDestination();
		message.setEntryID(destination.getEntryID());
		message.setConnectionID(destination.getTemporaryConnectionID());
		message.setTargetID(MetaHeader.CONNECTION);
	}

	void succeededMessage(ServerMessage message) throws JMSException {
		acknowledge(message);
	}

	/**
	 * A sender that waits is answered with the failure.
	 */
	void failedMessage(ServerMessage message, JMSException ex) {
		if (!message.isRequestMessage())
			return;
		AdminMessage reply = MessageUtil.createAdminMessage(message.getMetaHeader());
		reply.setException(ex);
		try {
			sendReplyMessage(reply);
		} catch (JMSException e) {
			if (LogUtils.isLoggable(logger, JeusMessage_JMS5._7252_LEVEL))
				LogUtils.log(logger, JeusMessage_JMS5._7252_LEVEL, JeusMessage_JMS5._7252, message, e);
		}
	}

	public void acknowledge(ServerMessage message) throws JMSException {
		if (!message.isRequestMessage())
			return;
		MessageHandleEvent reply = createAcknowledge((MetaHeader) message.getMetaHeader().clone(), message.getMessageID());
		reply.setIntegerFlag(message.getRedeliveryLimit());
		reply.setBooleanFlag(message.isPersisted());
		sendAcknowledge(reply);
	}

	protected void acknowledge(MetaHeader header, MessageID messageID) throws JMSException {
		if (header.isRequestMessage())
			sendAcknowledge(createAcknowledge(header, messageID));
	}

	private MessageHandleEvent createAcknowledge(MetaHeader header, MessageID messageID) {
		MessageHandleEvent reply = MessageUtil.createEventMessage((byte) 50, header, messageID);
		reply.setRequestFlag(false);
		return reply;
	}

	private void sendAcknowledge(MessageHandleEvent reply) throws JMSException {
		setDeliveryReply(reply);
		sendReplyMessage(reply);
	}

	/**
	 * Keeps the last acknowledgement, to send it again after a reconnect.
	 */
	public void setDeliveryReply(MessageHandleEvent reply) {
	}

	void sendReplyMessage(AdminMessage message) throws JMSException {
	}

	void stopProducer(AdminMessage message) throws JMSException {
	}

	void closeProducer(AdminMessage message) throws JMSException {
	}

	void increateMessageCounter() {
		stats.getMessageCount().increase();
	}

	/**
	 * Producers have no MBean of their own: only their statistics, which the session keeps.
	 */
	void registerMBean() throws JMSException {
		stats = new JMSProducerStatsHolder(producerName, destName);
	}

	void destroyMBean() {
	}

	public int getProducerID() {
		return producerID;
	}

	@Override
	public String toString() {
		return producerName;
	}
}
