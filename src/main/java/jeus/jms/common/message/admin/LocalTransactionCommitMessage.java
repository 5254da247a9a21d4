package jeus.jms.common.message.admin;

/**
 * Commits the local transaction of a session (81). The integer flag carries the packet version
 * the transaction began with.
 */
public class LocalTransactionCommitMessage extends AdminMessage {

	public LocalTransactionCommitMessage(int version) {
		super((byte) 81);
		setIntegerFlag(version);
	}
}
