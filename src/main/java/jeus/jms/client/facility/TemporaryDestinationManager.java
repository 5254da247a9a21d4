package jeus.jms.client.facility;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.jms.JMSException;

import jeus.jms.client.facility.consumer.LocalMessageConsumerFacility;
import jeus.jms.common.destination.TemporaryDestination;
import jeus.jms.common.message.ClientMessage;
import jeus.jms.common.message.MessageContainer;
import jeus.jms.common.message.admin.AdminMessage;
import jeus.jms.common.util.log.JeusMessage_JMS2;
import jeus.jms.common.util.log.LogUtils;
import jeus.util.logging.JeusLogger;

/**
 * Holds the consumers of one temporary destination of a connection. The broker routes the messages
 * of a temporary destination back to the connection that made it, which hands them in through
 * produce; they never leave this client again.
 */
public abstract class TemporaryDestinationManager {
	protected static final JeusLogger logger = LogUtils.getLogger(TemporaryDestinationManager.class);

	private final TemporaryDestination destination;
	protected final List<LocalMessageConsumerFacility> consumers = new CopyOnWriteArrayList<LocalMessageConsumerFacility>();

	protected TemporaryDestinationManager(TemporaryDestination destination) {
		this.destination = destination;
	}

	public TemporaryDestination getDestination() {
		return destination;
	}

	public void addConsumer(LocalMessageConsumerFacility consumer) {
		consumers.add(consumer);
		deliverPending();
	}

	public void removeConsumer(LocalMessageConsumerFacility consumer) {
		consumers.remove(consumer);
	}

	public boolean consumerAttatched() {
		return !consumers.isEmpty();
	}

	/**
	 * Delivers a message routed to this destination to its consumers.
	 */
	public abstract void produce(ClientMessage message) throws JMSException;

	/**
	 * Delivers what waited for a consumer; only a queue keeps such messages.
	 */
	protected void deliverPending() {
	}

	/**
	 * Notifications of the local consumers. A started consumer may take messages that waited;
	 * acknowledgements need no further work, as the broker was acknowledged when the message was
	 * handed in.
	 */
	public void handleMessage(MessageContainer packet) throws JMSException {
		if (packet.isAdminMessage() && ((AdminMessage) packet).getOperationID() == 4)
			deliverPending();
	}

	public void handleException(MessageContainer packet, JMSException e) {
		if (LogUtils.isLoggable(logger, JeusMessage_JMS2._2553_LEVEL))
			LogUtils.log(logger, JeusMessage_JMS2._2553_LEVEL, JeusMessage_JMS2._2553, packet, this, e);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + destination + "]";
	}
}
