package jeus.jms.server.availability.message;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import jeus.jms.common.message.MetaHeader;
import jeus.jms.common.message.admin.AdminMessage;
import jeus.util.ProtocolUtil;

/**
 * Tells the members that a server's entry is ready. A request asks each receiver to answer with a
 * non-request of its own.
 */
public class InformEntryReadyMessage extends AdminMessage {
	private String name;
	private boolean request;

	public InformEntryReadyMessage(String name, boolean request) {
		super((byte) -20);
		this.name = name;
		this.request = request;
	}

	public InformEntryReadyMessage(MetaHeader metaHeader) {
		super(metaHeader, (byte) -20);
	}

	public String getName() {
		return name;
	}

	public boolean isRequest() {
		return request;
	}

	@Override
	public void readBody(DataInput in) throws IOException {
		super.readBody(in);
		name = ProtocolUtil.readString(in);
		request = in.readBoolean();
	}

	@Override
	public void writeBody(DataOutput out) throws IOException {
		super.writeBody(out);
		ProtocolUtil.writeString(name, out);
		out.writeBoolean(request);
	}
}
