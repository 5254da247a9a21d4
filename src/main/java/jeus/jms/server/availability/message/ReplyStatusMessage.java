/*
 * Carries one server's HealthState to whoever sent a CheckStatusMessage. It is built only from
 * that request's MetaHeader, and the state is filled in afterwards through setState.
 */
package jeus.jms.server.availability.message;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.availability.management.HealthState;

import jeus.jms.common.message.MetaHeader;
import jeus.jms.common.message.admin.AdminMessage;
import jeus.util.ProtocolUtil;

/**
 * A server's health, answering CheckStatusMessage on the request's MetaHeader.
 */
public class ReplyStatusMessage extends AdminMessage {
	private HealthState state;

	public ReplyStatusMessage(MetaHeader metaHeader) {
		super(metaHeader, (byte) -23);
	}

	public HealthState getState() {
		return state;
	}

	public void setState(HealthState state) {
		this.state = state;
	}

	@Override
	public void readBody(DataInput in) throws IOException {
		super.readBody(in);
		String name = ProtocolUtil.readString(in);
		// The state travels as its constant name, and a null name stands for no state, so a reply
		// that never had setState called arrives with a null state instead of reaching valueOf.
		state = name == null ? null : HealthState.valueOf(name);
	}

	@Override
	public void writeBody(DataOutput out) throws IOException {
		super.writeBody(out);
		ProtocolUtil.writeString(state == null ? null : state.name(), out);
	}
}
