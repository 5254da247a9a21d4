package jeus.jms.common.message;

import java.io.Serializable;

import jeus.jms.server.message.ServerMessage;

/**
 * One line of a message list for the admin console: ID, kind and creation time.
 */
public class MessageInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	public String messageID;
	public long createdTime;
	private String messageType;

	public static MessageInfo createMessageInfo(byte type, ServerMessage message) {
		MessageInfo info = new MessageInfo();
		info.messageID = message.getJMSMessageID();
		info.createdTime = message.getJMSTimestamp();
		info.messageType = getMessageType(type);
		return info;
	}

	public String getMessageType() {
		return messageType;
	}

	/**
	 * Name of a message kind by its type code.
	 */
	public static String getMessageType(byte type) {
		switch (type) {
		case 66:
			return "BytesMessage";
		case 69:
			return "Message";
		case 70:
			return "FileMessage";
		case 77:
			return "MapMessage";
		case 79:
			return "ObjectMessage";
		case 83:
			return "StreamMessage";
		case 84:
			return "TextMessage";
		case 85:
			return "MessageGroupMessage";
		default:
			return "Unknown";
		}
	}
}
