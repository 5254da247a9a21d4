package jeus.jms.common.message;

import java.util.List;

import javax.jms.JMSException;

import jeus.jms.common.message.admin.AdminMessage;
import jeus.jms.common.message.admin.CreateEntryMessage;
import jeus.jms.common.message.admin.MessageHandleEvent;
import jeus.jms.common.message.admin.MultipleMessageHandleEvent;
import jeus.jms.common.message.admin.SingleMessageHandleEvent;

/**
 * Builds the admin messages every facility sends: plain requests by operation, replies, message
 * events and the entry handshake.
 */
public class MessageUtil {

	/**
	 * A request that carries only its operation and the flags.
	 */
	public static AdminMessage createAdminMessage(byte operationID) {
		return new AdminMessage(operationID);
	}

	/**
	 * A plain reply addressed like the request whose meta header is given.
	 */
	public static AdminMessage createAdminMessage(MetaHeader requestHeader) {
		return new AdminMessage(requestHeader.getClone(), AdminMessage.REPLY);
	}

	public static AdminMessage createAdminMessage(AdminMessage request) {
		return createAdminMessage(request.getMetaHeader());
	}

	public static AdminMessage createAdminMessage(AdminMessage request, JMSException ex) {
		AdminMessage reply = createAdminMessage(request.getMetaHeader());
		reply.setException(ex);
		return reply;
	}

	/**
	 * A reply to a global transaction request; the result goes into its byte or integer flag.
	 */
	public static AdminMessage createXAReplyMessage(MetaHeader requestHeader) {
		return createAdminMessage(requestHeader);
	}

	public static AdminMessage createXAReplyMessage(AdminMessage request) {
		return createAdminMessage(request.getMetaHeader());
	}

	/**
	 * An event about one message, addressed like the message.
	 */
	public static MessageHandleEvent createEventMessage(byte operationID, ClientMessage message) {
		return createEventMessage(operationID, message.getMetaHeader().getClone(), message.getMessageID());
	}

	/**
	 * An event about several messages.
	 */
	public static MessageHandleEvent createEventMessage(byte operationID, List<? extends UserMessage> messages) {
		return new MultipleMessageHandleEvent(operationID, new MetaHeader(AdminMessage.ADMIN_MESSAGE_TYPE), messages);
	}

	public static MessageHandleEvent createEventMessage(byte operationID, MetaHeader header, MessageID messageID) {
		SingleMessageHandleEvent event = new SingleMessageHandleEvent(header, operationID);
		event.setMessageID(messageID);
		return event;
	}

	public static MessageHandleEvent createEventMessage(byte operationID, MessageID messageID) {
		return createEventMessage(operationID, new MetaHeader(AdminMessage.ADMIN_MESSAGE_TYPE), messageID);
	}

	/**
	 * The handshake that opens (13) or answers (16) an entry: the broker name, the entry ID asked
	 * for or given, the XA recovery flag and the client's UUID.
	 */
	public static CreateEntryMessage createEstablishMessage(byte operationID, String brokerName, long entryID,
			boolean xaRecovery, String uuid) {
		CreateEntryMessage message = new CreateEntryMessage(operationID, brokerName, entryID, uuid);
		message.setBooleanFlag(xaRecovery);
		message.setTargetID(MetaHeader.ENTRY);
		return message;
	}
}
