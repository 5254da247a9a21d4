package jeus.jms.common.message.admin;

import jeus.jms.common.message.MetaHeader;

/**
 * Sent by a client after it reconnected (27): the broker answers once every reply it owed the
 * client's entry has been sent.
 */
public class DeliverPendingResponsesMessage extends AdminMessage {

	public DeliverPendingResponsesMessage() {
		super((byte) 27);
		setTargetID(MetaHeader.ENTRY);
	}

	public DeliverPendingResponsesMessage(MetaHeader metaHeader) {
		super(metaHeader, (byte) 27);
	}
}
