package jeus.jms.extension.grouping;

import jeus.jms.common.message.MetaHeader;
import jeus.jms.common.message.admin.AdminMessage;

/**
 * Message group message between brokers (opcode -33), as read off the wire.
 */
public class QueryMessageGroupExistenceMessage extends AdminMessage {
	public QueryMessageGroupExistenceMessage(MetaHeader metaHeader) {
		super(metaHeader, (byte) -33);
	}
}
