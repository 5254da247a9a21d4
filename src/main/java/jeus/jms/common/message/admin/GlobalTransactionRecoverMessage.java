/*
 * Holds the branch IDs for a recover exchange, sent as a count followed by each ID in JMSXid's
 * serialized form. readBody rebuilds every entry as a new JMSXid.
 */
package jeus.jms.common.message.admin;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.transaction.xa.Xid;

import jeus.jms.common.message.MetaHeader;
import jeus.jms.common.util.JMSXid;

/**
 * Asks for the prepared branches (102); the integer flag carries the XA recover flags and the
 * reply the branch IDs.
 */
public class GlobalTransactionRecoverMessage extends AdminMessage {
	/**
	 * Starts as an empty array, so an instance written before setXidList sends a count of 0.
	 */
	private Xid[] xidList = new Xid[0];

	public GlobalTransactionRecoverMessage() {
		super((byte) 102);
	}

	public GlobalTransactionRecoverMessage(MetaHeader metaHeader) {
		super(metaHeader, (byte) 102);
	}

	public Xid[] getXidList() {
		return xidList;
	}

	public void setXidList(Xid[] xidList) {
		this.xidList = xidList;
	}

	@Override
	public void readBody(DataInput in) throws IOException {
		super.readBody(in);
		xidList = new Xid[in.readInt()];
		for (int i = 0; i < xidList.length; i++)
			xidList[i] = new JMSXid(in);
	}

	@Override
	public void writeBody(DataOutput out) throws IOException {
		super.writeBody(out);
		out.writeInt(xidList.length);
		// IDs of another Xid type are first wrapped in a JMSXid, so each entry goes out in the
		// form readBody reads back with new JMSXid(in).
		for (Xid xid : xidList)
			(xid instanceof JMSXid ? (JMSXid) xid : new JMSXid(xid)).writeExternal(out);
	}
}
