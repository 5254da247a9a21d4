package jeus.jms.common.message.admin;

import jeus.jms.common.destination.JeusQueue;
import jeus.jms.common.message.MetaHeader;

/**
 * A queue browser asks for one message of a queue by ID (23); the reply carries the message.
 */
public class RequestMessageBrowseMessage extends MessageBrowseMessage {

	public RequestMessageBrowseMessage(JeusQueue queue, String selector, String messageID) {
		super(queue, selector, messageID);
	}

	public RequestMessageBrowseMessage(MetaHeader metaHeader) {
		super(metaHeader);
	}
}
