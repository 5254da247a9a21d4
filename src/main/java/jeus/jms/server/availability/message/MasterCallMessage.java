package jeus.jms.server.availability.message;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import jeus.jms.common.message.MetaHeader;
import jeus.jms.common.message.admin.AdminMessage;
import jeus.util.ProtocolUtil;

/**
 * A call to the server that carries out MasterOrders: order 1 recovers the recoveree, order 2
 * releases it because it has come back.
 */
public class MasterCallMessage extends AdminMessage {
	private byte order;
	private String recoveree;

	public MasterCallMessage(byte order, String recoveree) {
		super((byte) -24);
		this.order = order;
		this.recoveree = recoveree;
	}

	public MasterCallMessage(MetaHeader metaHeader) {
		super(metaHeader, (byte) -24);
	}

	public byte getOrder() {
		return order;
	}

	public String getRecoveree() {
		return recoveree;
	}

	@Override
	public void readBody(DataInput in) throws IOException {
		super.readBody(in);
		order = in.readByte();
		recoveree = ProtocolUtil.readString(in);
	}

	@Override
	public void writeBody(DataOutput out) throws IOException {
		super.writeBody(out);
		out.writeByte(order);
		ProtocolUtil.writeString(recoveree, out);
	}
}
