package jeus.jms.extension.ordering;

import jeus.jms.common.message.MetaHeader;
import jeus.jms.common.message.admin.AdminMessage;

/**
 * Global order message between brokers (opcode -38), as read off the wire.
 */
public class ReplyGlobalOrderStatusMessage extends AdminMessage {
	public ReplyGlobalOrderStatusMessage(MetaHeader metaHeader) {
		super(metaHeader, (byte) -38);
	}
}
