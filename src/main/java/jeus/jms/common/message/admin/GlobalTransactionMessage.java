package jeus.jms.common.message.admin;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import jeus.jms.common.message.MetaHeader;
import jeus.jms.common.util.JMSXid;

/**
 * A step of a global transaction branch: start (96), end (97), prepare (98), commit (99), rollback
 * (100) or forget (101), with the branch ID and the time in milliseconds the client waits. The
 * integer flag carries the XA flags; for commit the boolean flag asks for one phase.
 */
public class GlobalTransactionMessage extends AdminMessage {
	private JMSXid xid;
	private long timeout;

	public GlobalTransactionMessage(byte operationID, JMSXid xid, long timeout) {
		super(operationID);
		this.xid = xid;
		this.timeout = timeout;
	}

	public GlobalTransactionMessage(MetaHeader metaHeader, byte operationID) {
		super(metaHeader, operationID);
	}

	public JMSXid getXid() {
		return xid;
	}

	public long getTimeout() {
		return timeout;
	}

	@Override
	public void readBody(DataInput in) throws IOException {
		super.readBody(in);
		xid = new JMSXid(in);
		timeout = in.readLong();
	}

	@Override
	public void writeBody(DataOutput out) throws IOException {
		super.writeBody(out);
		xid.writeExternal(out);
		out.writeLong(timeout);
	}

	@Override
	public String toString() {
		return super.toString() + "{" + xid + "}";
	}
}
