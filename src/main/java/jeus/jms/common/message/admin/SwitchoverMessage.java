package jeus.jms.common.message.admin;

import jeus.jms.common.message.MetaHeader;

/**
 * Tells a client that the work of its broker moved to another broker (113).
 */
public class SwitchoverMessage extends AdminMessage {

	public SwitchoverMessage(MetaHeader metaHeader, byte operationID) {
		super(metaHeader, operationID);
	}
}
