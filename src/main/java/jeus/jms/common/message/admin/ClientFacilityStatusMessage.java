package jeus.jms.common.message.admin;

import jeus.jms.common.message.MetaHeader;

/**
 * A facility status request as the receiver reads it: linked (1), start (4), stop (5), close (6),
 * asynchronous delivery (33), local commit (81) and local rollback (82). The flags carry its
 * arguments.
 */
public class ClientFacilityStatusMessage extends AdminMessage {

	public ClientFacilityStatusMessage(byte operationID) {
		super(operationID);
	}

	public ClientFacilityStatusMessage(MetaHeader metaHeader, byte operationID) {
		super(metaHeader, operationID);
	}
}
