package jeus.jms.common.message.admin;

import jeus.jms.common.message.LinkedAdminMessage;

/**
 * Rolls back the local transaction of a session (82), after the notifications gathered while it
 * was being prepared.
 */
public class LocalTransactionRollbackMessage extends LinkedAdminMessage {

	public LocalTransactionRollbackMessage() {
		super((byte) 82);
	}
}
