package jeus.jms.extension.grouping;

import jeus.jms.common.message.MetaHeader;
import jeus.jms.common.message.admin.AdminMessage;

/**
 * Message group message between brokers (opcode -35), as read off the wire.
 */
public class MessageGroupExistenceReplyMessage extends AdminMessage {
	public MessageGroupExistenceReplyMessage(MetaHeader metaHeader) {
		super(metaHeader, (byte) -35);
	}
}
