/*
 * Implements a JMS stream message whose body is one growing byte buffer of typed entries, each a
 * one-byte type tag followed by the value. Write methods append entries through a data stream over
 * that buffer. reset, also run by prepareMessage, opens a reader over the valid bytes and makes
 * the body read-only, and each read method then parses one entry and converts it. A bytes entry
 * can be drained over several readBytes calls, tracked by field and offset, and the other reads
 * are refused while one is partly read.
 */
package jeus.jms.common.message;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.List;

import javax.jms.JMSException;
import javax.jms.StreamMessage;

import jeus.jms.common.JeusJMSProperties;
import jeus.jms.common.destination.DestinationIdentity;
import jeus.jms.common.util.JMSByteArrayOutputStream;
import jeus.jms.common.util.JMSExceptionFactory;
import jeus.jms.common.util.Utility;
import jeus.jms.common.util.log.JeusMessage_JMS;
import jeus.util.ProtocolUtil;
import jeus.xml.binding.jeusDD.JmsEntryType;
import jeus.xml.binding.jeusDD.JmsMessageBodyType;
import jeus.xml.binding.jeusDD.JmsMessageType;
import jeus.xml.binding.jeusDD.JmsStreamBodyType;

public class StreamMessageImpl extends ClientMessage implements StreamMessage, Cloneable {
	/**
	 * Holds the encoded body. Only the first getValidBytesCount() bytes are content, and the rest
	 * of the array is spare capacity that is never parsed or sent.
	 */
	private JMSByteArrayOutputStream bao;
	/* transient */
	private transient DataOutputStream out;
	/**
	 * Reader over the encoded body, rebuilt by reset. Its mark is moved to the start of each entry
	 * so that a failed read can rewind to it.
	 */
	private transient DataInputStream in;

	/** old message */
	private transient byte[] oldData;
	/**
	 * Body saved by the first clearBody, with its valid byte count, so recoverBody can put it
	 * back. It is null when nothing is saved.
	 */
	private transient int oldValidBytesCount;

	/**
	 * for segmented stream
	 */
	private transient byte[] field;
	/**
	 * The bytes entry being read in segments, and how many of its bytes have already been handed
	 * out. field is null when no bytes entry is open.
	 */
	private transient int offset;

	public StreamMessageImpl() {
		super((byte) 83);
		bao = new JMSByteArrayOutputStream(32);
		out = new DataOutputStream(bao);
	}

	public StreamMessageImpl(MetaHeader metaHeader) {
		super(metaHeader);
	}

	public Object clone() {
		StreamMessageImpl message = (StreamMessageImpl) getMessageClone();
		message.bao = cloneData();
		// The copy's reader starts at the first entry, whatever position this message's reader had
		// reached.
		message.in = new DataInputStream(new ByteArrayInputStream(message.bao.getBuffer(), 0, message.bao.getValidBytesCount()));
		message.out = new DataOutputStream(message.bao);

		return message;
	}

	private JMSByteArrayOutputStream cloneData() {
		byte[] src = bao.getBuffer();
		// The whole array is copied, so later writes to either message never reach the other one's
		// buffer.
		byte[] dest = new byte[src.length];
		System.arraycopy(src, 0, dest, 0, src.length);
		int validBytesCount = bao.getValidBytesCount();

		return new JMSByteArrayOutputStream(dest, validBytesCount);
	}

	public void prepareMessage() {
		super.prepareMessage();
		// Switches the message to reading: the reader is rebuilt at the first entry and the body
		// becomes read-only.
		reset();
	}

	void marshal(DataOutput out) throws IOException {
		// Only the valid bytes are written, so spare capacity in the array never goes on the wire.
		ProtocolUtil.writeBytes(bao.getBuffer(), 0, bao.getValidBytesCount(), out);
	}

	void unmarshal(DataInput in) throws IOException {
		byte[] data = ProtocolUtil.readBytes(in);
		// The buffer is exactly the received length. No reader is built here; reset builds it.
		bao = new JMSByteArrayOutputStream(data, data.length);
	}

	private MessageFieldEntry readEntry() throws JMSException {
		// ByteArrayInputStream ignores the read limit, so mark(0) keeps the start of this entry,
		// and a parse failure below rewinds there instead of leaving the stream in mid-entry.
		in.mark(0);
		try {
			return new MessageFieldEntry(in);
		} catch (EOFException ioe) {
			try {
				in.reset();
			} catch (IOException ioe2) {
				// ignored
			}
			throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._4221, null, ioe, 7);
		} catch (IOException ioe) {
			try {
				in.reset();
			} catch (IOException ioe2) {
				// ignored
			}
			throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._4221, null, ioe, 7);
		}
	}

	public boolean readBoolean() throws JMSException {
		checkInputStream();
		MessageFieldEntry entry = readEntry();
		// A failed conversion rewinds to the entry start set in readEntry, so the same entry can
		// be read again with another type. The other typed reads below do the same.
		try {
			return (entry.getBoolean());
		} catch (NumberFormatException me) {
			try {
				in.reset();
			} catch (IOException ex) {
				// ignored
			}
			throw me;
		}
	}

	public byte readByte() throws JMSException {
		checkInputStream();
		MessageFieldEntry entry = readEntry();
		try {
			return entry.getByte();
		} catch (NumberFormatException me) {
			try {
				in.reset();
			} catch (IOException ex) {
				//ignored
			}
			throw me;
		}
	}

	public short readShort() throws JMSException {
		checkInputStream();
		MessageFieldEntry entry = readEntry();
		try {
			return entry.getShort();
		} catch (NumberFormatException me) {
			try {
				in.reset();
			} catch (IOException ex) {
				//ignored
			}
			throw me;
		}
	}

	public char readChar() throws JMSException {
		checkInputStream();
		MessageFieldEntry entry = readEntry();
		// A null value is thrown before the rewind logic, so unlike a failed conversion the entry
		// stays consumed.
		if (entry.getValue() == null) {
			throw new NullPointerException("null value poped up for char");
		}
		try {
			return entry.getChar();
		} catch (NumberFormatException me) {
			try {
				in.reset();
			} catch (IOException ex) {
				//ignored
			}
			throw me;
		}
	}

	public int readInt() throws JMSException {
		checkInputStream();
		MessageFieldEntry entry = readEntry();
		try {
			return entry.getInt();
		} catch (NumberFormatException me) {
			try {
				in.reset();
			} catch (IOException ex) {
				//ignored
			}
			throw me;
		}
	}

	public long readLong() throws JMSException {
		checkInputStream();
		MessageFieldEntry entry = readEntry();
		try {
			return entry.getLong();
		} catch (NumberFormatException me) {
			try {
				in.reset();
			} catch (IOException ex) {
				//ignored
			}
			throw me;
		}
	}

	public float readFloat() throws JMSException {
		checkInputStream();
		MessageFieldEntry entry = readEntry();
		try {
			return entry.getFloat();
		} catch (NumberFormatException me) {
			try {
				in.reset();
			} catch (IOException ex) {
				//ignored
			}
			throw me;
		}
	}

	public double readDouble() throws JMSException {
		checkInputStream();
		MessageFieldEntry entry = readEntry();
		try {
			return entry.getDouble();
		} catch (NumberFormatException me) {
			try {
				in.reset();
			} catch (IOException ex) {
				// ignored
			}
			throw me;
		}
	}

	public String readString() throws JMSException {
		checkInputStream();
		MessageFieldEntry entry = readEntry();
		try {
			return entry.getString();
		} catch (NumberFormatException me) {
			try {
				in.reset();
			} catch (IOException ex) {
				// ignored
			}
			throw me;
		}
	}

	public int readBytes(byte[] value) throws JMSException {
		checkReadMode();
		// A bytes entry is already open, so the next segment comes from it without parsing a new
		// entry.
		if (field != null) {
			// segmented read
			return _readBytes(value);
		}
		MessageFieldEntry entry = readEntry();
		field = entry.getBytes(false);
		// A null bytes entry gives -1. An empty one gives 0 and closes at once, so the next call
		// parses a fresh entry.
		if (field == null) {
			return -1;
		} else if (field.length == 0) {
			field = null;
			return 0;
		} else {
			return _readBytes(value);
		}
	}

	/**
	 * Copies the next segment of the current bytes entry. For a 10-byte entry and a 4-byte buffer,
	 * successive calls return 4, 4 and then 2, and the short read ends the entry. For an 8-byte
	 * entry the calls return 4, 4 and then -1, as JMS requires once no bytes are left.
	 */
	private int _readBytes(byte[] value) {
		// Moves the mark past the whole bytes entry, so a later rewind by a typed read cannot land
		// back inside it.
		in.mark(0);
		int remain = (field.length - offset);
		if (remain == 0) {
			offset = 0;
			field = null;
			return -1;
		}
		int length = Math.min(remain, value.length);
		System.arraycopy(field, offset, value, 0, length);
		if (length < value.length) {
			offset = 0;
			field = null;
		} else {
			offset += length;
		}
		return length;
	}

	public Object readObject() throws JMSException {
		checkInputStream();
		MessageFieldEntry entry = readEntry();
		return entry.getObject();
	}

	public void writeBoolean(boolean value) throws JMSException {
		checkWriteMode();
		try {
			// Each write puts a one-byte type tag before the value: 1 int, 2 boolean, 3 byte, 4
			// float, 5 double, 6 string, 7 long, 8 short, 9 char, 10 bytes. exportMessage decodes
			// the same tags.
			out.writeByte(2);
			out.writeBoolean(value);
		} catch (IOException ex) {
			throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._4222, ex);
		}
	}

	public void writeByte(byte value) throws JMSException {
		checkWriteMode();
		try {
			out.writeByte(3);
			out.writeByte(value);
		} catch (IOException ex) {
			throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._4222, ex);
		}
	}

	public void writeShort(short value) throws JMSException {
		checkWriteMode();
		try {
			out.writeByte(8);
			out.writeShort(value);
		} catch (IOException ex) {
			throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._4222, ex);
		}
	}

	public void writeChar(char value) throws JMSException {
		checkWriteMode();
		try {
			out.writeByte(9);
			out.writeChar(value);
		} catch (IOException ex) {
			throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._4222, ex);
		}
	}

	public void writeInt(int value) throws JMSException {
		checkWriteMode();
		try {
			out.writeByte(1);
			out.writeInt(value);
		} catch (IOException ex) {
			throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._4222, ex);
		}
	}

	public void writeLong(long value) throws JMSException {
		checkWriteMode();
		try {
			out.writeByte(7);
			out.writeLong(value);
		} catch (IOException ex) {
			throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._4222, ex);
		}
	}

	public void writeFloat(float value) throws JMSException {
		checkWriteMode();
		try {
			out.writeByte(4);
			out.writeFloat(value);
		} catch (IOException ex) {
			throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._4222, ex);
		}
	}

	public void writeDouble(double value) throws JMSException {
		checkWriteMode();
		try {
			out.writeByte(5);
			out.writeDouble(value);
		} catch (IOException ex) {
			throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._4222, ex);
		}
	}

	public void writeString(String value) throws JMSException {
		checkWriteMode();
		try {
			out.writeByte(6);
			ProtocolUtil.writeString(value, out);
		} catch (IOException ex) {
			throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._4222, ex);
		}
	}

	public void writeBytes(byte[] value) throws JMSException {
		// Writes the whole array as a single bytes entry.
		writeBytes(value, 0, value.length);
	}

	public void writeBytes(byte[] value, int offset, int length) throws JMSException {
		checkWriteMode();
		try {
			out.writeByte(10);
			// Only the slice from offset of the given length is written, as one bytes entry with
			// its own length.
			ProtocolUtil.writeBytes(value, offset, length, out);
		} catch (IOException ex) {
			throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._4222, ex);
		}
	}

	public void writeObject(Object value) throws JMSException {
		checkWriteMode();
		// Each boxed type goes to its typed writer, so it gets the same tag. A null becomes a null
		// string entry, and any other type is rejected.
		if (value instanceof Boolean)
			writeBoolean(((Boolean) value).booleanValue());
		else if (value instanceof Byte)
			writeByte(((Byte) value).byteValue());
		else if (value instanceof Character)
			writeChar(((Character) value).charValue());
		else if (value instanceof Double)
			writeDouble(((Double) value).doubleValue());
		else if (value instanceof Float)
			writeFloat(((Float) value).floatValue());
		else if (value instanceof Integer)
			writeInt(((Integer) value).intValue());
		else if (value instanceof Long)
			writeLong(((Long) value).longValue());
		else if (value instanceof Short)
			writeShort(((Short) value).shortValue());
		else if (value instanceof String)
			writeString((String) value);
		else if (value instanceof byte[])
			writeBytes((byte[]) value);
		else if (value == null)
			writeString(null);
		else
			throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._4223, 8);
	}

	public void reset() {
		byte[] buf = bao.getBuffer();
		int validBytesCount = bao.getValidBytesCount();
		in = new DataInputStream(new ByteArrayInputStream(buf, 0, validBytesCount));
		// Any partly read bytes entry is dropped, so reading restarts cleanly from the first
		// entry.
		field = null;
		offset = 0;
		setReadOnlyBody(true);
	}

	public void clearBody() {
		// when exception occurs, old data recovered by oldData field.
		if (oldData == null) {
			oldData = bao.getBuffer();
			oldValidBytesCount = bao.getValidBytesCount();
		}
		bao = new JMSByteArrayOutputStream(32);
		out = new DataOutputStream(bao);
		super.clearBody();
	}

	protected void recoverBody() {
		if (oldData != null) {
			bao = new JMSByteArrayOutputStream(oldData, oldValidBytesCount);
			out = new DataOutputStream(bao);
			// Clearing the saved copy makes a second recoverBody do nothing until the next
			// clearBody.
			oldData = null;
		}
	}

	private void checkInputStream() throws JMSException {
		checkReadMode();
		// Example: with a 10-byte entry and a 4-byte buffer, after one readBytes call offset is 4,
		// which is below 10, so readInt is refused. After the entry is fully handed out, offset
		// equals the length and reads are allowed.
		if (field != null && field.length > offset) {
			throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._4224, 8);
		}
	}

	public String toString() {
		return "StreamMessage " + super.toString();
	}

	public boolean needToShortenBody() {
		return bao.getValidBytesCount() > JeusJMSProperties.MAX_MESSAGE_VIEW_SIZE;
	}

	public String getBody(boolean detail) {
		if (detail) {
			return Utility.getDump(bao.getBuffer(), 0, bao.getValidBytesCount());
		} else {
			// The short form dumps only the first MAX_MESSAGE_VIEW_SIZE bytes and then states the
			// full valid length.
			return Utility.getDump(bao.getBuffer(), 0, JeusJMSProperties.MAX_MESSAGE_VIEW_SIZE) + " ... [Total length:" + bao.getValidBytesCount()
					+ "]";
		}
	}

	public JmsMessageType exportMessage() throws JMSException {
		JmsMessageType exported = super.exportMessage();

		JmsMessageBodyType body = new JmsMessageBodyType();
		JmsStreamBodyType streamBody = new JmsStreamBodyType();
		List<JmsEntryType> entries = streamBody.getEntry();
		streamBody.setEntry(entries);

		// A separate local reader starts at the first entry, so exporting leaves the message's own
		// read position alone.
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(bao.getBuffer(), 0, bao.getValidBytesCount()));
		in.mark(0);

		try {
			while (in.available() > 0) {
				MessageFieldEntry messageFieldEntry;
				try {
					messageFieldEntry = new MessageFieldEntry(in);
				} catch (EOFException ioe) {
					try {
						in.reset();
					} catch (IOException ioe2) {
						// ignored
					}
					throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._4221, null, ioe, 7);
				} catch (IOException ioe) {
					try {
						in.reset();
					} catch (IOException ioe2) {
						// ignored
					}
					throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._4221, null, ioe, 7);
				}
				JmsEntryType entry = new JmsEntryType();
				Object value = messageFieldEntry.getValue();

				// Each type tag maps to the matching XML entry setter, using the value already
				// decoded by MessageFieldEntry.
				switch (messageFieldEntry.getType()) {
					case 1:
						entry.setInt((Integer) value);
						break;
					case 2:
						entry.setBoolean((Boolean) value);
						break;
					case 3:
						entry.setByte((Byte) value);
						break;
					case 4:
						entry.setFloat((Float) value);
						break;
					case 5:
						entry.setDouble((Double) value);
						break;
					case 6:
						entry.setString((String) value);
						break;
					case 7:
						entry.setLong((Long) value);
						break;
					case 8:
						entry.setShort((Short) value);
						break;
					case 9:
						// A char is stored as its one-character string form.
						entry.setChar(value.toString());
						break;
					case 10:
						entry.setBytes((byte[]) value);
						break;
					default:
						// A tag outside 1 to 10 stops the export with an exception.
						throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._2247);
				}
				entries.add(entry);
			}
		} catch (IOException e) {
			throw JMSExceptionFactory.createJMSException(e);
		}
		body.setStreamMessageBody(streamBody);
		exported.setBody(body);
		return exported;
	}

	public void importMessage(JmsMessageType message, DestinationIdentity currDest, boolean overwrite) throws JMSException {
		super.importMessage(message, currDest, overwrite);
		if (!message.isSetBody()) {
			throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._2245);
		}
		JmsMessageBodyType body = message.getBody();
		if (!body.isSetStreamMessageBody()) {
			throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._2243);
		}
		JmsStreamBodyType streamBody = body.getStreamMessageBody();
		if (!streamBody.isSetEntry()) {
			throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._2246);
		}
		// A fresh buffer and writer discard any existing body before the entries are replayed.
		bao = new JMSByteArrayOutputStream(32);
		out = new DataOutputStream(bao);
		List<JmsEntryType> entries = streamBody.getEntry();
		for (JmsEntryType entry : entries) {
			// For each entry the first set field, checked in this order, decides the write. An
			// entry with no field set writes nothing.
			if (entry.isSetBoolean()) {
				writeBoolean(entry.getBoolean());
			} else if (entry.isSetByte()) {
				writeByte(entry.getByte());
			} else if (entry.isSetBytes()) {
				writeBytes(entry.getBytes());
			} else if (entry.isSetChar()) {
				String ch = entry.getChar();
				if (ch.length() != 1) {

				}
				// Only the first character of the stored string is written.
				writeChar(ch.charAt(0));
			} else if (entry.isSetDouble()) {
				writeDouble(entry.getDouble());
			} else if (entry.isSetFloat()) {
				writeFloat(entry.getFloat());

			} else if (entry.isSetInt()) {
				writeInt(entry.getInt());
			} else if (entry.isSetLong()) {
				writeLong(entry.getLong());
			} else if (entry.isSetShort()) {
				writeShort(entry.getShort());
			} else if (entry.isSetString()) {
				writeString(entry.getString());
			}
		}
	}
}
