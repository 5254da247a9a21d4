/*
 * Names a recovered server and the Result of its recovery for the cluster members. After the
 * AdminMessage body, the recoveree name is written as a string and the result as a single byte
 * holding its enum ordinal.
 */
package jeus.jms.server.availability.message;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import jeus.jms.common.message.MetaHeader;
import jeus.jms.common.message.admin.AdminMessage;
import jeus.util.ProtocolUtil;

/**
 * Broadcast by a recoverer when it has recovered a server (DONE) or could not (FAILED).
 */
public class FailoverResultMessage extends AdminMessage {
	private String recoveree;
	private Result result;

	public FailoverResultMessage(String recoveree, Result result) {
		super((byte) -19);
		this.recoveree = recoveree;
		this.result = result;
	}

	public FailoverResultMessage(MetaHeader metaHeader) {
		super(metaHeader, (byte) -19);
	}

	public String getRecoveree() {
		return recoveree;
	}

	public Result getResult() {
		return result;
	}

	@Override
	public void readBody(DataInput in) throws IOException {
		super.readBody(in);
		recoveree = ProtocolUtil.readString(in);
		// The byte indexes Result.values(), so sender and receiver must declare the Result
		// constants in the same order; for example, DONE is written as 1 and read back as
		// values()[1].
		result = Result.values()[in.readByte()];
	}

	@Override
	public void writeBody(DataOutput out) throws IOException {
		super.writeBody(out);
		ProtocolUtil.writeString(recoveree, out);
		out.writeByte(result.ordinal());
	}
}
