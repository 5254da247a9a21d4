package jeus.jms.common.message.admin;

import jeus.jms.common.message.MetaHeader;

/**
 * The broker asks a client to hand back the messages it holds for a consumer that is being
 * suspended (-49).
 */
public class MessageManagementMessage extends SuspendConsumerMessage {

	public MessageManagementMessage(byte operationID, String destinationName, int consumerID) {
		super(operationID, destinationName, consumerID);
	}

	public MessageManagementMessage(MetaHeader metaHeader, byte operationID) {
		super(metaHeader, operationID);
	}
}
