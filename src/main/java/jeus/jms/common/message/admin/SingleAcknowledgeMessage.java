package jeus.jms.common.message.admin;

import jeus.jms.common.message.MessageID;
import jeus.jms.common.message.MetaHeader;

/**
 * The broker's confirmation that a produced message arrived (50), addressed like the message.
 */
public class SingleAcknowledgeMessage extends SingleMessageHandleEvent {

	public SingleAcknowledgeMessage(MetaHeader metaHeader, MessageID messageID) {
		super(metaHeader, (byte) 50);
		setMessageID(messageID);
	}
}
