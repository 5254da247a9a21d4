/*
 * Carries the master's verdict on one cache key in the second phase of a cache write, after
 * PrepareCacheWriteMessage staged the value. After the AdminMessage body, the key goes out as one
 * serialized object and the decision as one boolean, and readBody reads them back in that same
 * order.
 */
package jeus.jms.server.availability.message;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;

import jeus.jms.common.message.MetaHeader;
import jeus.jms.common.message.admin.AdminMessage;
import jeus.util.ProtocolUtil;

/**
 * Second phase of a cache write: commit (true) or drop (false) the staged value of the key.
 */
public class DecideCacheWriteMessage extends AdminMessage {
	private Serializable key;
	private boolean decision;

	public DecideCacheWriteMessage(Serializable key, boolean decision) {
		super((byte) -66);
		this.key = key;
		this.decision = decision;
	}

	/**
	 * This constructor is used on arrival: key and decision stay unset until readBody fills them
	 * from the stream.
	 */
	public DecideCacheWriteMessage(MetaHeader metaHeader) {
		super(metaHeader, (byte) -66);
	}

	public Serializable getKey() {
		return key;
	}

	public boolean getDecision() {
		return decision;
	}

	@Override
	public void readBody(DataInput in) throws IOException {
		super.readBody(in);
		key = (Serializable) ProtocolUtil.readObject(in);
		decision = in.readBoolean();
	}

	@Override
	public void writeBody(DataOutput out) throws IOException {
		super.writeBody(out);
		ProtocolUtil.writeObject(key, out);
		out.writeBoolean(decision);
	}
}
