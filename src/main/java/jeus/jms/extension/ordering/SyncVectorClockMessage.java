package jeus.jms.extension.ordering;

import jeus.jms.common.message.MetaHeader;
import jeus.jms.common.message.admin.AdminMessage;

/**
 * Global order message between brokers (opcode -37), as read off the wire.
 */
public class SyncVectorClockMessage extends AdminMessage {
	public SyncVectorClockMessage(MetaHeader metaHeader) {
		super(metaHeader, (byte) -37);
	}
}
