package jeus.jms.server.availability.message;

import jeus.jms.common.message.MetaHeader;
import jeus.jms.common.message.admin.AdminMessage;

/**
 * Asks a server for its health; answered by ReplyStatusMessage.
 */
public class CheckStatusMessage extends AdminMessage {
	public CheckStatusMessage() {
		super((byte) -22);
	}

	public CheckStatusMessage(MetaHeader metaHeader) {
		super(metaHeader, (byte) -22);
	}
}
