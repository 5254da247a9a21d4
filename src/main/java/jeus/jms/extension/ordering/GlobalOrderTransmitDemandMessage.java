package jeus.jms.extension.ordering;

import jeus.jms.common.message.MetaHeader;
import jeus.jms.common.message.admin.AdminMessage;

/**
 * Global order message between brokers (opcode -40), as read off the wire.
 */
public class GlobalOrderTransmitDemandMessage extends AdminMessage {
	public GlobalOrderTransmitDemandMessage(MetaHeader metaHeader) {
		super(metaHeader, (byte) -40);
	}
}
