package jeus.jms.common.message.admin;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import jeus.jms.common.message.MetaHeader;

/**
 * Opens a session (9) with its acknowledge mode. recover marks a session whose transaction failed
 * over; a recovered request also names the session ID it had before.
 */
public class CreateSessionMessage extends AdminMessage {
	private int ackMode;
	private boolean recover;

	public CreateSessionMessage(int ackMode, boolean recover) {
		super((byte) 9);
		this.ackMode = ackMode;
		this.recover = recover;
	}

	public CreateSessionMessage(MetaHeader metaHeader) {
		super(metaHeader, (byte) 9);
	}

	public int getAckMode() {
		return ackMode;
	}

	public boolean isRecover() {
		return recover;
	}

	public void setAllocatedSessionID(int sessionID) {
		setSessionID(sessionID);
	}

	@Override
	public void readBody(DataInput in) throws IOException {
		super.readBody(in);
		ackMode = in.readInt();
		recover = in.readBoolean();
		setSessionID(in.readInt());
	}

	@Override
	public void writeBody(DataOutput out) throws IOException {
		super.writeBody(out);
		out.writeInt(ackMode);
		out.writeBoolean(recover);
		out.writeInt(getSessionID());
	}
}
