package jeus.jms.common.message.admin;

import jeus.jms.common.util.JMSXid;

/**
 * The second phase commit of a prepared branch (99).
 */
public class GlobalTransactionCommitMessage extends GlobalTransactionMessage {

	public GlobalTransactionCommitMessage(JMSXid xid, long timeout) {
		super((byte) 99, xid, timeout);
	}
}
