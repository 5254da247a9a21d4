/*
 * Holds a cache write request of key, value and timeout, and its protected constructors let
 * PrepareCacheWriteMessage reuse the same fields and body under its own opcode. After the
 * AdminMessage body come the key and the value as serialized objects, then the timeout as a long,
 * and readBody takes them back in exactly that order.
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
 * Asks the master to write a cache entry on every member within the timeout. A null value removes
 * the entry.
 */
public class RequestCacheWriteMessage extends AdminMessage {
	private Serializable key;
	private Serializable value;
	private long timeout;

	public RequestCacheWriteMessage(Serializable key, Serializable value, long timeout) {
		this((byte) -64, key, value, timeout);
	}

	public RequestCacheWriteMessage(MetaHeader metaHeader) {
		super(metaHeader, (byte) -64);
	}

	/**
	 * Subclasses pass their own opcode here, so they keep this class's fields and wire format; the
	 * public three-argument constructor passes this class's opcode.
	 */
	protected RequestCacheWriteMessage(byte opcode, Serializable key, Serializable value, long timeout) {
		super(opcode);
		this.key = key;
		this.value = value;
		this.timeout = timeout;
	}

	protected RequestCacheWriteMessage(MetaHeader metaHeader, byte opcode) {
		super(metaHeader, opcode);
	}

	public Serializable getKey() {
		return key;
	}

	public Serializable getValue() {
		return value;
	}

	public long getTimeout() {
		return timeout;
	}

	@Override
	public void readBody(DataInput in) throws IOException {
		super.readBody(in);
		key = (Serializable) ProtocolUtil.readObject(in);
		value = (Serializable) ProtocolUtil.readObject(in);
		timeout = in.readLong();
	}

	@Override
	public void writeBody(DataOutput out) throws IOException {
		super.writeBody(out);
		ProtocolUtil.writeObject(key, out);
		ProtocolUtil.writeObject(value, out);
		out.writeLong(timeout);
	}
}
