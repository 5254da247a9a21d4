/*
 * Implements a JMS bytes message body. Writes go through a DataOutputStream over a growing
 * in-memory array. marshal, reset, a first read or a length query copies those bytes into data,
 * and reads then come from a DataInputStream over data, made on first use. Each read maps
 * end-of-stream to _4220 and other I/O errors to _4221; each write maps I/O errors to _4222.
 * clearBody saves the earlier data in oldData so recoverBody can put it back. exportMessage and
 * importMessage move the body to and from the XML binding type.
 */
package jeus.jms.common.message;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.MessageFormatException;

import jeus.jms.common.JeusJMSProperties;
import jeus.jms.common.destination.DestinationIdentity;
import jeus.jms.common.util.JMSExceptionFactory;
import jeus.jms.common.util.Utility;
import jeus.jms.common.util.log.JeusMessage_JMS;
import jeus.util.ProtocolUtil;
import jeus.xml.binding.jeusDD.JmsMessageBodyType;
import jeus.xml.binding.jeusDD.JmsMessageType;

/**
 * While the body is writable, bytes build up in output. A read, reset or marshal copies them into
 * data, and reads then come from a stream over data.
 */
public class BytesMessageImpl extends ClientMessage implements BytesMessage, Cloneable {
	/**
	 * Transient like the other stream fields, so Java serialization carries only data and oldData.
	 */
	private transient ByteArrayOutputStream output = new ByteArrayOutputStream();
	private transient DataOutputStream out = new DataOutputStream(output);
	private transient ByteArrayInputStream input;
	private transient DataInputStream in;
	/**
	 * The frozen body: set from output, by unmarshal or by importMessage, and the source of every
	 * read.
	 */
	private byte[] data;
	/**
	 * The body from before the first clearBody since the last recoverBody; a later clear does not
	 * overwrite it.
	 */
	private byte[] oldData;

	public BytesMessageImpl() {
		super((byte) 66);
	}

	public BytesMessageImpl(MetaHeader metaHeader) {
		super(metaHeader);
	}

	public Object clone() {
		BytesMessageImpl message = (BytesMessageImpl) getMessageClone();
		// While bytes are still being written, the clone gets a snapshot of them; otherwise it
		// shares the same data array.
		message.data = (data == null || (output != null && output.size() > 0) ? output.toByteArray() : data);
		return message;
	}

	/**
	 * Pending writes are copied in first, so the marshalled bytes include everything written so
	 * far.
	 */
	void marshal(DataOutput out) throws IOException {
		takeWrittenBytes();
		ProtocolUtil.writeBytes(data, out);
	}

	/**
	 * While bytes are still being written, data is rebuilt from output so it reflects everything
	 * written so far.
	 */
	private void takeWrittenBytes() {
		if (data == null || (output != null && output.size() > 0)) data = output.toByteArray();
	}

	/**
	 * Replaces data only; output and the reader are left as they were.
	 */
	void unmarshal(DataInput in) throws IOException {
		data = ProtocolUtil.readBytes(in);
	}

	public boolean readBoolean() throws JMSException {
		checkReadMode();
		try {
			checkInputStream();
			return in.readBoolean();
		} catch (EOFException ex) {
			throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._4220, 7);
		} catch (IOException ex) {
			throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._4221, ex);
		}
	}

	public byte readByte() throws JMSException {
		checkReadMode();
		try {
			checkInputStream();
			return in.readByte();
		} catch (EOFException ex) {
			throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._4220, 7);
		} catch (IOException ex) {
			throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._4221, ex);
		}
	}

	public short readShort() throws JMSException {
		checkReadMode();
		try {
			checkInputStream();
			return in.readShort();
		} catch (EOFException ex) {
			throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._4220, 7);
		} catch (IOException ex) {
			throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._4221, ex);
		}
	}

	public char readChar() throws JMSException {
		checkReadMode();
		try {
			checkInputStream();
			return in.readChar();
		} catch (EOFException ex) {
			throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._4220, 7);
		} catch (IOException ex) {
			throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._4221, ex);
		}
	}

	public int readInt() throws JMSException {
		checkReadMode();
		try {
			checkInputStream();
			return in.readInt();
		} catch (EOFException ex) {
			throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._4220, 7);
		} catch (IOException ex) {
			throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._4221, ex);
		}
	}

	public long readLong() throws JMSException {
		checkReadMode();
		try {
			checkInputStream();
			return in.readLong();
		} catch (EOFException ex) {
			throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._4220, 7);
		} catch (IOException ex) {
			throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._4221, ex);
		}
	}

	public float readFloat() throws JMSException {
		checkReadMode();
		try {
			checkInputStream();
			return in.readFloat();
		} catch (EOFException ex) {
			throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._4220, 7);
		} catch (IOException ex) {
			throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._4221, ex);
		}
	}

	public double readDouble() throws JMSException {
		checkReadMode();
		try {
			checkInputStream();
			return in.readDouble();
		} catch (EOFException ex) {
			throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._4220, 7);
		} catch (IOException ex) {
			throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._4221, ex);
		}
	}

	/**
	 * No EOFException branch: at end of body the stream returns -1 instead. With 3 bytes left and
	 * an 8-byte array it returns 3, and the next call returns -1.
	 */
	public int readBytes(byte[] value) throws JMSException {
		checkReadMode();
		try {
			checkInputStream();
			return in.read(value);
		} catch (IOException ex) {
			throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._4221, ex);
		}
	}

	public void writeBoolean(boolean value) throws JMSException {
		checkWriteMode();
		try {
			checkOutputStream();
			out.writeBoolean(value);
		} catch (IOException ex) {
			throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._4222, ex);
		}
	}

	public void writeByte(byte value) throws JMSException {
		checkWriteMode();
		try {
			checkOutputStream();
			out.writeByte(value);
		} catch (IOException ex) {
			throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._4222, ex);
		}
	}

	public void writeShort(short value) throws JMSException {
		checkWriteMode();
		try {
			checkOutputStream();
			out.writeShort(value);
		} catch (IOException ex) {
			throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._4222, ex);
		}
	}

	public void writeChar(char value) throws JMSException {
		checkWriteMode();
		try {
			checkOutputStream();
			out.writeChar(value);
		} catch (IOException ex) {
			throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._4222, ex);
		}
	}

	public void writeInt(int value) throws JMSException {
		checkWriteMode();
		try {
			checkOutputStream();
			out.writeInt(value);
		} catch (IOException ex) {
			throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._4222, ex);
		}
	}

	public void writeLong(long value) throws JMSException {
		checkWriteMode();
		try {
			checkOutputStream();
			out.writeLong(value);
		} catch (IOException ex) {
			throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._4222, ex);
		}
	}

	public void writeFloat(float value) throws JMSException {
		checkWriteMode();
		try {
			checkOutputStream();
			out.writeFloat(value);
		} catch (IOException ex) {
			throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._4222, ex);
		}
	}

	public void writeDouble(double value) throws JMSException {
		checkWriteMode();
		try {
			checkOutputStream();
			out.writeDouble(value);
		} catch (IOException ex) {
			throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._4222, ex);
		}
	}

	public void writeBytes(byte[] value) throws JMSException {
		checkWriteMode();
		try {
			checkOutputStream();
			out.write(value);
		} catch (IOException ex) {
			throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._4222, ex);
		}
	}

	public void writeBytes(byte[] value, int offset, int length)
			throws JMSException {
		checkWriteMode();
		try {
			checkOutputStream();
			out.write(value, offset, length);
		} catch (IOException ex) {
			throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._4222, ex);
		}
	}

	/**
	 * Dispatches on the boxed type. A String goes through writeUTF with its 2-byte length prefix,
	 * and a byte[] is written raw with no length. Null throws before anything is written, and any
	 * other type raises MessageFormatException.
	 */
	public void writeObject(Object value) throws JMSException {
		checkWriteMode();
		if (value == null) {
			throw new NullPointerException(
					"null object in ByteMessageImpl.writeObject");
		} else if (value instanceof Boolean) {
			writeBoolean(((Boolean) value).booleanValue());
		} else if (value instanceof Byte) {
			writeByte(((Byte) value).byteValue());
		} else if (value instanceof Character) {
			writeChar(((Character) value).charValue());
		} else if (value instanceof Double) {
			writeDouble(((Double) value).doubleValue());
		} else if (value instanceof Float) {
			writeFloat(((Float) value).floatValue());
		} else if (value instanceof Integer) {
			writeInt(((Integer) value).intValue());
		} else if (value instanceof Long) {
			writeLong(((Long) value).longValue());
		} else if (value instanceof Short) {
			writeShort(((Short) value).shortValue());
		} else if (value instanceof String) {
			writeUTF((String) value);
		} else if (value instanceof byte[]) {
			writeBytes((byte[]) value);
		} else {
			throw new MessageFormatException("Invalid type");
		}
	}

	public void reset() throws JMSException {
		// Reset freezes the written bytes. Later resets only drop the reader so the next
		// read starts again at offset 0.
		if (data == null) {
			data = output.toByteArray();
		} else {
			takeWrittenBytes();
			// input initialization is needed to complete reading data in case
			// client does not read all the messages and stops. if data is
			// null, clearBody was called.
			input = null;
			in = null;
		}
		// From here checkWriteMode governs whether writes are accepted.
		setReadOnlyBody(true);
		// output is null from here on. That is harmless only because data is now set, and every
		// output.toByteArray() call is guarded by a data == null or output != null check.
		output = null;
		out = null;
	}

	/**
	 * oldData is filled only when empty, so repeated clears keep the first saved body. New streams
	 * let writing start again from an empty body.
	 */
	public void clearBody() {
		if (oldData == null) {
			oldData = data;
		}
		data = null;
		input = null;
		in = null;
		output = new ByteArrayOutputStream();
		out = new DataOutputStream(output);
		super.clearBody();
	}

	/**
	 * Output is left as it is. Dropping the reader makes the next read start at offset 0 of the
	 * restored data.
	 */
	protected void recoverBody() {
		if (oldData != null) {
			data = oldData;
			oldData = null;
		}

		input = null;
		in = null;
	}

	/**
	 * The reader is built once over the array data holds at that moment. Bytes written later are
	 * not visible to it until the reader is dropped by reset, clearBody or recoverBody.
	 */
	private void checkInputStream() throws JMSException {
		checkReadMode();
		if (input == null) {
			if (data == null) data = output.toByteArray();
			input = new ByteArrayInputStream(data);
			in = new DataInputStream(input);
		}
	}

	public int readUnsignedByte() throws JMSException {
		checkReadMode();
		try {
			checkInputStream();
			return in.readUnsignedByte();
		} catch (EOFException ex) {
			throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._4220, 7);
		} catch (IOException ex) {
			throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._4221, ex);
		}
	}

	public int readUnsignedShort() throws JMSException {
		checkReadMode();
		try {
			checkInputStream();
			return in.readUnsignedShort();
		} catch (EOFException ex) {
			throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._4220, 7);
		} catch (IOException ex) {
			throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._4221, ex);
		}
	}

	public String readUTF() throws JMSException {
		checkReadMode();
		try {
			checkInputStream();
			return in.readUTF();
		} catch (EOFException ex) {
			throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._4220, 7);
		} catch (IOException ex) {
			throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._4221, ex);
		}
	}

	public int readBytes(byte[] value, int length) throws JMSException {
		checkReadMode();

		// Checked before any byte is read: length 10 with an 8-byte array throws
		// IndexOutOfBoundsException.
		if (length < 0 || length > value.length) {
			throw new IndexOutOfBoundsException(); // mandatory exception
		}

		try {
			checkInputStream();
			return in.read(value, 0, length);
		} catch (IOException ex) {
			throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._4221, ex);
		}
	}

	public void writeUTF(String value) throws JMSException {
		checkWriteMode();
		try {
			checkOutputStream();
			out.writeUTF(value);
		} catch (IOException ex) {
			throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._4222, ex);
		}
	}

	/**
	 * The length is that of the copied data, not what is left to read: after reading 4 of 10 bytes
	 * it still returns 10.
	 */
	public long getBodyLength() throws JMSException {
		checkReadMode();
		return getEstimatedLength();
	}

	public long getEstimatedLength() {
		// Has the side effect of copying the bytes written so far into data.
		takeWrittenBytes();
		if (data == null) return 0;
		return data.length;
	}

	/**
	 * Uses data as it stands, without copying pending writes, so bytes still in output are not
	 * shown.
	 */
	public String toString() {
		StringBuffer b = new StringBuffer();
		b.append(super.toString());
		b.append(",bytes={");
		b.append(data == null ? "null" : data.length + ":: "
				+ Utility.getDump(data, 16));
		b.append("}");
		return b.toString();
	}

	/**
	 * If the length cannot be read, for example because the read-mode check fails, the body is
	 * treated as needing shortening.
	 */
	public boolean needToShortenBody() {
		try {
			return getBodyLength() > JeusJMSProperties.MAX_MESSAGE_VIEW_SIZE;
		} catch (JMSException e) {
			return true;
		}
	}

	/**
	 * Detail mode dumps all of data. Otherwise only the first MAX_MESSAGE_VIEW_SIZE bytes are
	 * shown, followed by the full length. Pending writes are not included.
	 */
	public String getBody(boolean detail) {
		if (detail) {
			return data == null ? "null" : Utility.getDump(data);
		} else {
			return data == null
					? "null"
					: Utility.getDump(data,
							JeusJMSProperties.MAX_MESSAGE_VIEW_SIZE)
							+ " ... [Total length:" + data.length + "]";
		}
	}

	/**
	 * Exports data as it stands, which may be null; pending writes in output are not copied first.
	 */
	public JmsMessageType exportMessage() throws JMSException {
		JmsMessageType exported = super.exportMessage();
		JmsMessageBodyType body = new JmsMessageBodyType();
		body.setBytesMessageBody(data);
		exported.setBody(body);
		return exported;
	}

	/**
	 * The body element and its bytes part are both required, with separate error codes. The
	 * content is appended to whatever output already holds, and data becomes the whole of output.
	 */
	public void importMessage(JmsMessageType message, DestinationIdentity currDest, boolean overwrite)
			throws JMSException {
		super.importMessage(message, currDest, overwrite);
		if (!message.isSetBody()) {
			throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._2245);
		}
		JmsMessageBodyType body = message.getBody();
		if (!body.isSetBytesMessageBody()) {
			throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._2243);
		}
		byte[] content = body.getBytesMessageBody();
		try {
			this.out.write(content);
			this.data = this.output.toByteArray();
		} catch (IOException e) {
			throw JMSExceptionFactory.createJMSException(e);
		}
	}
}
