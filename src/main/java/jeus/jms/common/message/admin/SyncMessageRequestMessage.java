package jeus.jms.common.message.admin;

import jeus.jms.common.message.MetaHeader;

/**
 * A consumer asks for one message (32), waiting up to the timeout in milliseconds in the long
 * flag; the boolean flag asks without waiting.
 */
public class SyncMessageRequestMessage extends ClientFacilityStatusMessage {

	public SyncMessageRequestMessage(long timeout) {
		super((byte) 32);
		setLongFlag(timeout);
	}

	public SyncMessageRequestMessage(MetaHeader metaHeader) {
		super(metaHeader, (byte) 32);
	}

	public long getTimeout() {
		return getLongFlag();
	}
}
