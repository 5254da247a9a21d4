/*
 * Serially handles producer-targeted packets for a client entry through a StaleJMSProducer, then
 * acknowledges request packets back through the JMSClientEntry. When handling throws a
 * JMSException, the producer's handleException gets the packet and no acknowledgement is sent;
 * exceptionOccurred and executionFailed instead send a failed reply for requests through the
 * entry.
 */
package jeus.jms.server;

import java.util.logging.Level;

import javax.jms.JMSException;

import jeus.jms.common.message.MessageContainer;
import jeus.jms.common.message.MessageUtil;
import jeus.jms.common.message.MetaHeader;
import jeus.jms.common.message.admin.MessageHandleEvent;
import jeus.jms.common.util.MessageSerialExecutable;
import jeus.jms.common.util.log.JeusMessage_JMS5;
import jeus.jms.common.util.log.LogUtils;
import jeus.jms.server.message.ServerMessage;

public class StaleJMSProduceFacility extends MessageSerialExecutable<MessageContainer> {
	private JMSClientEntry entry;
	/**
	 * Created per facility rather than taken from StaleJMSProducer.getInstance; the producer keeps
	 * no instance state.
	 */
	private StaleJMSProducer producer;

	public StaleJMSProduceFacility(JMSClientEntry entry) {
		this.producer = new StaleJMSProducer();
		this.entry = entry;
	}

	@Override
	public boolean process(MessageContainer packet) throws Exception {
		byte targetID = packet.getLocalTargetID();
		// only producer-targeted packets (47) are accepted
		if (targetID != 47) {
			// This throw sits outside the try below, so a packet for another target never reaches
			// the producer's handleException.
			throw new JMSException("Invalid target : " + targetID);
		}
		try {
			producer.handleMessage(packet);
			acknowledge(packet);
			return true;
		} catch (JMSException e) {
			if (logger.isLoggable(Level.FINE) && LogUtils.isLoggable(logger, JeusMessage_JMS5._5005_LEVEL)) {
				LogUtils.log(logger, JeusMessage_JMS5._5005_LEVEL, JeusMessage_JMS5._5005,
						new Object[] { packet, this }, e);
			}
			producer.handleException(packet, e);
			return false;
		}
	}

	private void acknowledge(MessageContainer packet) {
		if (packet.isRequestMessage()) {
			try {
				ServerMessage message = (ServerMessage) packet;
				// The reply is an event message of type 50 for this message ID, built on a clone
				// of the message's meta header, carrying the redelivery limit in its integer flag
				// and the persisted state in its boolean flag.
				MessageHandleEvent reply = MessageUtil.createEventMessage((byte) 50,
						(MetaHeader) message.getMetaHeader().clone(), message.getMessageID());
				reply.setIntegerFlag(message.getRedeliveryLimit());
				reply.setBooleanFlag(message.isPersisted());

				if (LogUtils.isLoggable(logger, JeusMessage_JMS5._7255_LEVEL)) {
					LogUtils.log(logger, JeusMessage_JMS5._7255_LEVEL, JeusMessage_JMS5._7255, message);
				}
				// The reply is marked as not a request and given the packet's session and
				// connection IDs before the entry sends it.
				reply.setRequestFlag(false);
				reply.setSessionID(packet.getSessionID());
				reply.setConnectionID(packet.getConnectionID());
				entry.sendData(reply);
			} catch (JMSException e) {
				// A failed acknowledgement is printed and not rethrown, so process still returns
				// true.
				e.printStackTrace();
			}
		}
	}

	@Override
	public void exceptionOccurred(MessageContainer packet, JMSException ex) {
		if (LogUtils.isLoggable(logger, JeusMessage_JMS5._5006_LEVEL)) {
			LogUtils.log(logger, JeusMessage_JMS5._5006_LEVEL, JeusMessage_JMS5._5006, new Object[] { packet, this },
					ex);
		}

		if (packet.isRequestMessage()) {
			sendFailedReply(packet, ex);
		}
	}

	@Override
	public void executionFailed(MessageContainer packet, Throwable t) {
		if (LogUtils.isLoggable(logger, JeusMessage_JMS5._5008_LEVEL)) {
			LogUtils.log(logger, JeusMessage_JMS5._5008_LEVEL, JeusMessage_JMS5._5008, new Object[] { packet, this },
					t);
		}

		if (packet.isRequestMessage()) {
			JMSException ex = new JMSException("internal error by " + (t != null ? t.toString() : null));
			sendFailedReply(packet, ex);
		}
	}

	private void sendFailedReply(MessageContainer packet, JMSException ex) {
		entry.sendFailedReply(packet, ex);
	}

	@Override
	public String toString() {
		return "STALE_JMS_PRODUCE_FACILITY.QUEUE[" + this.size() + "]";
	}
}
