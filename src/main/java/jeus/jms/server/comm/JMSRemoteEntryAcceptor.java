package jeus.jms.server.comm;

import java.io.DataInputStream;

import javax.jms.JMSException;

import jeus.io.buffer.Buffer;
import jeus.io.buffer.BufferInputStream;
import jeus.jms.Version;
import jeus.jms.common.message.MessageFactory;
import jeus.jms.common.message.MessageUtil;
import jeus.jms.common.message.MetaHeader;
import jeus.jms.common.message.admin.CreateEntryMessage;
import jeus.jms.common.util.log.JeusMessage_JMS5;
import jeus.jms.common.util.log.LogUtils;
import jeus.jms.server.JMSEngine;
import jeus.jms.server.JMSRemoteClientEntry;
import jeus.transport.MessageTransport;
import jeus.transport.MessageTransportListener;
import jeus.transport.Request;
import jeus.transport.Transport;
import jeus.util.logging.JeusLogger;

/**
 * Listens on a newly accepted transport for the client's first packet, a create-entry request
 * (13). A client that asks for an entry it still has gets it back with the new transport;
 * otherwise a new entry is made if the channel takes one more client. The reply (16) carries the
 * entry id, the broker and this provider's version, and whether the entry was recovered; from then
 * on the entry listens on the transport. A refused client gets the reply with the exception, and
 * the transport is closed.
 */
public class JMSRemoteEntryAcceptor implements MessageTransportListener {
	private static final JeusLogger logger = LogUtils.getLogger(JMSRemoteEntryAcceptor.class);

	private final JMSServiceChannel channel;
	private final MessageTransport transport;

	public JMSRemoteEntryAcceptor(JMSServiceChannel channel, MessageTransport transport) {
		this.channel = channel;
		this.transport = transport;
	}

	@Override
	public void onMessage(Transport origin, Object raw) throws Exception {
		CreateEntryMessage request;
		try {
			DataInputStream in = new DataInputStream(new BufferInputStream((Buffer) raw));
			request = (CreateEntryMessage) MessageFactory.createAdminMessage(new MetaHeader(in), in);
			if (request.getOperationID() != 13) {
				throw new IllegalArgumentException(request.toString());
			}
		} catch (Exception e) {
			if (LogUtils.isLoggable(logger, JeusMessage_JMS5._5805_LEVEL))
				LogUtils.log(logger, JeusMessage_JMS5._5805_LEVEL, JeusMessage_JMS5._5805, channel, e);
			stop(null);
			return;
		}

		long flag = request.getLongFlag();
		Version version = (flag == Long.MAX_VALUE || flag == Long.MIN_VALUE) ? Version.AMBIGUOUS_VERSION : new Version(flag);
		long pastID = request.getRequestID();
		String uuid = request.getUUID();

		JMSRemoteClientEntry entry = (pastID == -1) ? null : channel.findRemoteClientEntry(pastID);
		if (entry != null && entry.isTransportUpdatable()) {
			try {
				transport.oneway(createReply(entry, uuid, true));
				entry.setTransport(transport);
			} catch (Throwable t) {
				if (LogUtils.isLoggable(logger, JeusMessage_JMS5._5804_LEVEL))
					LogUtils.log(logger, JeusMessage_JMS5._5804_LEVEL, JeusMessage_JMS5._5804, channel, t);
				stop(null);
				return;
			}
		} else {
			entry = null;
			try {
				channel.checkAvailable();
				entry = new JMSRemoteClientEntry(channel, transport, version, pastID, uuid);
				entry.init();
				entry.start();
			} catch (JMSException e) {
				if (LogUtils.isLoggable(logger, JeusMessage_JMS5._5804_LEVEL))
					LogUtils.log(logger, JeusMessage_JMS5._5804_LEVEL, JeusMessage_JMS5._5804, channel, e);
				if (entry != null) {
					entry.shutdownAll();
				}
				CreateEntryMessage refusal = MessageUtil.createEstablishMessage((byte) 16, JMSEngine.getJMSEngine().getBrokerName(), -1L, false, uuid);
				refusal.setLongFlag(Version.PROVIDER_VERSION.toLong());
				refusal.setException(e);
				stop(refusal);
				return;
			}
			transport.oneway(createReply(entry, uuid, false));
		}
		transport.setTransportListener(entry);

		if (LogUtils.isLoggable(logger, JeusMessage_JMS5._5803_LEVEL))
			LogUtils.log(logger, JeusMessage_JMS5._5803_LEVEL, JeusMessage_JMS5._5803, entry, channel);
	}

	private CreateEntryMessage createReply(JMSRemoteClientEntry entry, String uuid, boolean recovered) {
		CreateEntryMessage reply = MessageUtil.createEstablishMessage((byte) 16, JMSEngine.getJMSEngine().getBrokerName(), entry.getId(), false, uuid);
		reply.setLongFlag(Version.PROVIDER_VERSION.toLong());
		reply.setBrokerID(entry.getBrokerID());
		reply.setBooleanFlag(recovered);
		return reply;
	}

	/**
	 * Closes the transport, sending the reply first when there is one.
	 */
	private void stop(CreateEntryMessage reply) {
		try {
			if (reply != null) {
				transport.stop(new Object[] { reply });
			} else {
				transport.stop();
			}
		} catch (Throwable ignore) {
			// ignored
		}
	}

	@Override
	public Object onRequest(Transport origin, Request request) throws Exception {
		return null;
	}

	/**
	 * The client went away before asking for an entry.
	 */
	@Override
	public void onException(Transport origin, Exception exception) {
		stop(null);
	}
}
