package jeus.jms.extension.ordering;

import jeus.jms.common.message.MetaHeader;
import jeus.jms.common.message.admin.AdminMessage;

/**
 * Global order message between brokers (opcode -39), as read off the wire.
 */
public class QueryGlobalOrderStatusMessage extends AdminMessage {
	public QueryGlobalOrderStatusMessage(MetaHeader metaHeader) {
		super(metaHeader, (byte) -39);
	}
}
