/*
 * Holds one typed value of a map or stream body and serializes it as a type byte followed by the
 * value. The DataInput constructor rejects unknown codes, while marshal writes every code it does
 * not list as a byte array. The getters follow widening chains: byte to short to int to long, and
 * float to double. A String parses into any type but char, and byte arrays come out only through
 * getBytes and getObject, which copy them.
 */
package jeus.jms.common.message;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.jms.JMSException;

import jeus.jms.common.util.JMSExceptionFactory;
import jeus.jms.common.util.log.JeusMessage_JMS;
import jeus.util.ProtocolUtil;

/**
 * One typed field of a map or stream message body. On the wire a type code precedes the value:
 * 1 int, 2 boolean, 3 byte, 4 float, 5 double, 6 String, 7 long, 8 short, 9 char, 10 byte[]. The
 * getters convert as the JMS specification allows; any other conversion throws
 * MessageFormatException, and a number read from a bad or null String throws
 * NumberFormatException.
 */
public class MessageFieldEntry {
	private byte type;
	private Object value;

	public MessageFieldEntry(byte type, Object value) {
		this.type = type;
		this.value = value;
	}

	public MessageFieldEntry(DataInput in) throws IOException {
		type = in.readByte();
		switch (type) {
		case 1:
			value = in.readInt();
			break;
		case 2:
			value = in.readBoolean();
			break;
		case 3:
			value = in.readByte();
			break;
		case 4:
			value = in.readFloat();
			break;
		case 5:
			value = in.readDouble();
			break;
		case 6:
			value = ProtocolUtil.readString(in);
			break;
		case 7:
			value = in.readLong();
			break;
		case 8:
			value = in.readShort();
			break;
		case 9:
			value = in.readChar();
			break;
		case 10:
			value = ProtocolUtil.readBytes(in);
			break;
		default:
			// An unknown code stops with IOException, since the length of the value that follows
			// cannot be known.
			throw new IOException("invalid field type " + type);
		}
	}

	public void marshal(DataOutput out) throws IOException {
		out.writeByte(type);
		switch (type) {
		case 1:
			out.writeInt((Integer) value);
			break;
		case 2:
			out.writeBoolean((Boolean) value);
			break;
		case 3:
			out.writeByte((Byte) value);
			break;
		case 4:
			out.writeFloat((Float) value);
			break;
		case 5:
			out.writeDouble((Double) value);
			break;
		case 6:
			ProtocolUtil.writeString((String) value, out);
			break;
		case 7:
			out.writeLong((Long) value);
			break;
		case 8:
			out.writeShort((Short) value);
			break;
		case 9:
			out.writeChar((Character) value);
			break;
		// Code 10 lands here, as does any other unlisted code, whose value must then be a byte[].
		default:
			ProtocolUtil.writeBytes((byte[]) value, out);
		}
	}

	public byte getType() {
		return type;
	}

	public Object getValue() {
		return value;
	}

	public boolean getBoolean() throws JMSException {
		if (type == 2)
			return (Boolean) value;
		// Boolean.valueOf gives true for "true" in any letter case and false for anything else,
		// null included.
		if (type == 6)
			return Boolean.valueOf((String) value);
		throw invalid();
	}

	public byte getByte() throws JMSException {
		if (type == 3)
			return (Byte) value;
		if (type == 6)
			return Byte.parseByte((String) value);
		throw invalid();
	}

	public short getShort() throws JMSException {
		if (type == 8 || type == 3)
			return ((Number) value).shortValue();
		// For example "12" gives 12, while "70000" is out of the short range and throws
		// NumberFormatException.
		if (type == 6)
			return Short.parseShort((String) value);
		throw invalid();
	}

	public char getChar() throws JMSException {
		if (type == 9)
			return (Character) value;
		throw invalid();
	}

	public int getInt() throws JMSException {
		if (type == 1 || type == 8 || type == 3)
			return ((Number) value).intValue();
		if (type == 6)
			return Integer.parseInt((String) value);
		throw invalid();
	}

	public long getLong() throws JMSException {
		if (type == 7 || type == 1 || type == 8 || type == 3)
			return ((Number) value).longValue();
		if (type == 6)
			return Long.parseLong((String) value);
		throw invalid();
	}

	public float getFloat() throws JMSException {
		if (type == 4)
			return (Float) value;
		// A null String throws NullPointerException here. The integer getters instead get
		// NumberFormatException, because their parse methods reject null that way.
		if (type == 6)
			return Float.parseFloat(nonNull());
		throw invalid();
	}

	public double getDouble() throws JMSException {
		if (type == 5 || type == 4)
			return ((Number) value).doubleValue();
		if (type == 6)
			return Double.parseDouble(nonNull());
		throw invalid();
	}

	public String getString() throws JMSException {
		// Every type except byte[] converts to text through toString, so a float 1.5f gives "1.5",
		// and a null value stays null.
		if (type == 10)
			throw invalid();
		return value == null ? null : value.toString();
	}

	public byte[] getBytes() throws JMSException {
		return getBytes(true);
	}

	/**
	 * With copy unset the stored array itself is returned.
	 */
	public byte[] getBytes(boolean copy) throws JMSException {
		if (type != 10)
			throw invalid();
		byte[] bytes = (byte[]) value;
		// The copy keeps caller edits away from the stored body; a null array is returned as it
		// is.
		return copy && bytes != null ? bytes.clone() : bytes;
	}

	public Object getObject() {
		// Only byte arrays are copied; every other value is a String or an immutable wrapper, so
		// it is returned as it is.
		return type == 10 && value != null ? ((byte[]) value).clone() : value;
	}

	private String nonNull() {
		if (value == null)
			throw new NullPointerException();
		return (String) value;
	}

	private static JMSException invalid() {
		// Returned rather than thrown, so callers can write throw invalid() and the compiler sees
		// that the method ends there.
		return JMSExceptionFactory.createJMSException(JeusMessage_JMS._4228, 8);
	}
}
