package jeus.jms.server.availability.message;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import jeus.jms.common.message.MetaHeader;
import jeus.jms.common.message.admin.AdminMessage;

/**
 * Answer to a cache write or a master call. Built on the request's MetaHeader, so it carries the
 * request's observer ID.
 */
public class ResultMessage extends AdminMessage {
	private Result result;

	public ResultMessage(MetaHeader metaHeader) {
		super(metaHeader, (byte) -18);
	}

	public Result getResult() {
		return result;
	}

	public void setResult(Result result) {
		this.result = result;
	}

	@Override
	public void readBody(DataInput in) throws IOException {
		super.readBody(in);
		byte ordinal = in.readByte();
		result = ordinal < 0 ? null : Result.values()[ordinal];
	}

	@Override
	public void writeBody(DataOutput out) throws IOException {
		super.writeBody(out);
		out.writeByte(result == null ? -1 : result.ordinal());
	}
}
