package jeus.jms.common.message.admin;

import jeus.jms.common.message.MetaHeader;

/**
 * Asks a peer whether it is alive (-16).
 */
public class CheckHealthMessage extends AdminMessage {

	public CheckHealthMessage(MetaHeader metaHeader) {
		super(metaHeader, (byte) -16);
	}
}
