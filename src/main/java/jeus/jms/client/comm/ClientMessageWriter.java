/*
 * Handles a failed client-side send. It logs the packet, entry and cause. With failover enabled,
 * it recovers only non-request packets. Without failover, it reports a JMSException built from the
 * cause to the server entry and then runs the base failure handling.
 */
package jeus.jms.client.comm;

import javax.jms.JMSException;

import jeus.jms.client.JMSRemoteServerEntry;
import jeus.jms.common.comm.MessageWriter;
import jeus.jms.common.message.MessageContainer;
import jeus.jms.common.util.JMSExceptionFactory;
import jeus.jms.common.util.log.JeusMessage_JMS;
import jeus.jms.common.util.log.JeusMessage_JMS2;
import jeus.transport.MessageTransport;

public abstract class ClientMessageWriter extends MessageWriter<JMSRemoteServerEntry> {

	public ClientMessageWriter(JMSRemoteServerEntry entry, MessageTransport transport) {
		super(entry, transport);
	}
	
	public void executionFailed(MessageContainer packet, Throwable e) {
		if (logger.isLoggable(JeusMessage_JMS2._2081_LEVEL)) { 
			logger.log(JeusMessage_JMS2._2081_LEVEL, JeusMessage_JMS2._2081, packet, entry, e);
		}
		// With a null entry, only the log above happens.
		if (entry != null) {
			if (entry.isFailoverEnabled()) {
				// Request packets are left alone when failover is on.
				if (!packet.isRequestMessage()) {
					recover(packet);
				}
			} else {
				JMSException jmse = JMSExceptionFactory.createJMSException(JeusMessage_JMS._2082, e.toString()); 
				entry.onFailedMessage(packet, jmse);
				super.executionFailed(packet, e);
			}
		}
	}
}
