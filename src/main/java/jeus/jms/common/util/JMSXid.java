/*
 * Holds a transaction branch ID as a format ID and two byte arrays, compared and hashed by content
 * so that equal IDs from different Xid objects match as map keys, and written to or read from a
 * stream in one fixed layout.
 */
package jeus.jms.common.util;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;

import javax.transaction.xa.Xid;

import jeus.jms.ISerializable;

/**
 * A copy of a transaction branch ID that compares by content, so it can key maps and travel in
 * messages.
 */
public class JMSXid implements Xid, ISerializable, Serializable {
	private static final long serialVersionUID = 1L;

	private int formatId;
	private byte[] globalTransactionId;
	private byte[] branchQualifier;

	/**
	 * Copies both arrays, so later changes to the source arrays cannot alter this object's hash
	 * while it keys a map.
	 */
	public JMSXid(Xid xid) {
		this.formatId = xid.getFormatId();
		this.globalTransactionId = xid.getGlobalTransactionId().clone();
		this.branchQualifier = xid.getBranchQualifier().clone();
	}

	/**
	 * Keeps the given arrays without copying, so the caller must not change them afterwards.
	 */
	public JMSXid(byte[] globalTransactionId, byte[] branchQualifier, int formatId) {
		this.formatId = formatId;
		this.globalTransactionId = globalTransactionId;
		this.branchQualifier = branchQualifier;
	}

	public JMSXid(DataInput in) throws IOException {
		readExternal(in);
	}

	public int getFormatId() {
		return formatId;
	}

	public byte[] getGlobalTransactionId() {
		return globalTransactionId.clone();
	}

	public byte[] getBranchQualifier() {
		return branchQualifier.clone();
	}

	/**
	 * The layout is the format ID, then each array as an int length followed by its bytes; a
	 * 3-byte global ID and a 2-byte qualifier take 4+4+3+4+2 = 17 bytes.
	 */
	public void writeExternal(DataOutput out) throws IOException {
		out.writeInt(formatId);
		out.writeInt(globalTransactionId.length);
		out.write(globalTransactionId);
		out.writeInt(branchQualifier.length);
		out.write(branchQualifier);
	}

	public void readExternal(DataInput in) throws IOException {
		formatId = in.readInt();
		globalTransactionId = new byte[in.readInt()];
		in.readFully(globalTransactionId);
		branchQualifier = new byte[in.readInt()];
		in.readFully(branchQualifier);
	}

	@Override
	public boolean equals(Object obj) {
		// Only another JMSXid can be equal; another Xid class with the same content is not.
		if (!(obj instanceof JMSXid))
			return false;
		JMSXid other = (JMSXid) obj;
		return formatId == other.formatId && Arrays.equals(globalTransactionId, other.globalTransactionId)
				&& Arrays.equals(branchQualifier, other.branchQualifier);
	}

	@Override
	public int hashCode() {
		return formatId ^ Arrays.hashCode(globalTransactionId) ^ Arrays.hashCode(branchQualifier);
	}

	@Override
	public String toString() {
		return "Xid[" + formatId + ":" + Utility.getDump(globalTransactionId) + ":" + Utility.getDump(branchQualifier) + "]";
	}
}
