package jeus.jms.extension.grouping;

import jeus.jms.common.message.MetaHeader;
import jeus.jms.common.message.admin.AdminMessage;

/**
 * Message group message between brokers (opcode -34), as read off the wire.
 */
public class AskMessageGroupFragmentMessage extends AdminMessage {
	public AskMessageGroupFragmentMessage(MetaHeader metaHeader) {
		super(metaHeader, (byte) -34);
	}
}
