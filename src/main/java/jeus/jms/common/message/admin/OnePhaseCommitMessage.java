package jeus.jms.common.message.admin;

import jeus.jms.common.util.JMSXid;

/**
 * A one-phase commit of a branch (99 with the boolean flag set); the integer flag carries the
 * packet version the branch began with.
 */
public class OnePhaseCommitMessage extends GlobalTransactionMessage {

	public OnePhaseCommitMessage(int version, JMSXid xid, long timeout) {
		super((byte) 99, xid, timeout);
		setBooleanFlag(true);
		setIntegerFlag(version);
	}
}
