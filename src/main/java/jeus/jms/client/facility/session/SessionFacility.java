/*
 * Declares how a session is used by its connection, consumers, producers and messages: registering
 * and unregistering producers and consumers by ID, queuing finish work, recovering, acknowledging,
 * and sending admin or user containers. Requests can wait for a reply, with or without a timeout,
 * or return a pending request; notifications return without waiting.
 */
package jeus.jms.client.facility.session;

import javax.jms.JMSException;

import jeus.jms.client.facility.ClientFacility;
import jeus.jms.client.facility.connection.ConnectionFacility;
import jeus.jms.client.facility.consumer.MessageConsumerFacility;
import jeus.jms.client.facility.producer.MessageProducerFacility;
import jeus.jms.common.message.MessageContainer;
import jeus.jms.common.message.admin.AdminMessage;
import jeus.jms.common.util.JMSSyncRequest;

/**
 * A session as its connection, consumers, producers and messages see it.
 */
public interface SessionFacility extends ClientFacility {
	ConnectionFacility getConnection();

	/**
	 * Queues work that runs when the session next completes its deliveries or transaction.
	 */
	void addFinishWork(Runnable work);

	void addedProducer(int producerID, MessageProducerFacility producer);

	void removedProducer(int producerID);

	void addedConsumer(int consumerID, MessageConsumerFacility consumer);

	void removedConsumer(int consumerID);

	boolean isStarted();

	void recover(AdminMessage message) throws JMSException;

	/**
	 * JeusMessageProducer waits on this when it creates, recovers or closes itself, and uses
	 * sendNotifyMessage when something else closes it.
	 */
	AdminMessage sendAndWaitReply(MessageContainer message) throws JMSException;

	AdminMessage sendAndWaitReply(MessageContainer message, long timeout) throws JMSException;

	/**
	 * Returns the pending request without waiting, so the caller chooses how long to wait for its
	 * result.
	 */
	JMSSyncRequest sendSyncRequest(MessageContainer message) throws JMSException;

	void sendNotifyMessage(MessageContainer message) throws JMSException;

	void clientAcknowledge() throws JMSException;
}
