/*
 * Stores a JMS map message body as a HashMap from names to MessageFieldEntry values, each tagged
 * with the byte type code its setter picks. Primitive getters throw when a name is absent, while
 * getString, getBytes and getObject return null. marshal and unmarshal carry the map as a count
 * and then name-entry pairs. exportMessage and importMessage map it to and from the jeusDD binding
 * types, and clearBody and recoverBody share originalMap so a cleared body can be restored.
 */
package jeus.jms.common.message;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.MapMessage;

import jeus.jms.common.JeusJMSProperties;
import jeus.jms.common.destination.DestinationIdentity;
import jeus.jms.common.util.EnumerationSet;
import jeus.jms.common.util.JMSExceptionFactory;
import jeus.jms.common.util.log.JeusMessage_JMS;
import jeus.util.ErrorMsgManager;
import jeus.util.ProtocolUtil;
import jeus.xml.binding.jeusDD.JmsEntryType;
import jeus.xml.binding.jeusDD.JmsMapBodyType;
import jeus.xml.binding.jeusDD.JmsMessageBodyType;
import jeus.xml.binding.jeusDD.JmsMessageType;

public class MapMessageImpl extends ClientMessage implements MapMessage, Cloneable {
	/**
	 * Declared as Object values, but every put in this class adds a MessageFieldEntry, and every
	 * reader casts back to that type.
	 */
	private HashMap<String, Object> map;
	/**
	 * Body moved aside by clearBody for recoverBody to put back; null whenever no body is saved.
	 */
	private HashMap<String, Object> originalMap;

	public MapMessageImpl() {
		super((byte) 77);
		this.map = new HashMap<>();
	}

	public MapMessageImpl(MetaHeader metaHeader) {
		super(metaHeader);
		this.map = new HashMap<>();
	}

	/**
	 * Lookup for the primitive getters: a valid name with no entry raises JMSException, so a
	 * missing key never turns into a default such as 0 or false.
	 */
	private MessageFieldEntry getEntry(String key) throws JMSException {
		checkArgument(key);

		MessageFieldEntry entry = (MessageFieldEntry) map.get(key);
		if (entry == null)
			throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._4008, key);

		return entry;
	}

	/**
	 * Same lookup without the missing-key check; an absent name gives null, which the
	 * object-valued getters pass on.
	 */
	private MessageFieldEntry getObjectEntry(String key) {
		checkArgument(key);

		return (MessageFieldEntry) map.get(key);
	}

	@Override
	public boolean getBoolean(String key) throws JMSException {
		MessageFieldEntry entry = getEntry(key);
		return entry.getBoolean();
	}

	@Override
	public byte getByte(String key) throws JMSException {
		MessageFieldEntry entry = getEntry(key);

		return entry.getByte();
	}

	@Override
	public short getShort(String key) throws JMSException {
		MessageFieldEntry entry = getEntry(key);

		return entry.getShort();
	}

	@Override
	public char getChar(String key) throws JMSException {
		MessageFieldEntry entry = getEntry(key);

		// A char entry holding null has no primitive value, so it is reported as
		// NullPointerException carrying the same localized message as a missing key.
		if (entry.getValue() == null)
			throw new NullPointerException(
					ErrorMsgManager.getLocalizedString(JeusMessage_JMS._4008, new String[] { key }));

		return entry.getChar();
	}

	@Override
	public int getInt(String key) throws JMSException {
		MessageFieldEntry entry = getEntry(key);

		return entry.getInt();
	}

	@Override
	public long getLong(String key) throws JMSException {
		MessageFieldEntry entry = getEntry(key);

		return entry.getLong();
	}

	@Override
	public float getFloat(String key) throws JMSException {
		MessageFieldEntry entry = getEntry(key);

		return entry.getFloat();
	}

	@Override
	public double getDouble(String key) throws JMSException {
		MessageFieldEntry entry = getEntry(key);

		return entry.getDouble();
	}

	@Override
	public String getString(String key) throws JMSException {
		MessageFieldEntry entry = getObjectEntry(key);

		if (entry == null) {
			return null;
		}
		return entry.getString();
	}

	@Override
	public byte[] getBytes(String key) throws JMSException {
		MessageFieldEntry entry = getObjectEntry(key);

		if (entry == null) {
			return null;
		}
		return entry.getBytes();
	}

	@Override
	public Object getObject(String key) throws JMSException {
		MessageFieldEntry entry = getObjectEntry(key);

		if (entry == null)
			return null;

		return entry.getObject();
	}

	@Override
	public Enumeration getMapNames() throws JMSException {
		if (map == null) {
			map = new HashMap<>();
			return new EnumerationSet<>(map.keySet());
		}

		return new EnumerationSet<String>(map.keySet());
	}

	/**
	 * checkOutputStream, inherited, runs before the name check, so a read-only message fails on
	 * that check even when the name is also invalid.
	 */
	private void checkWritable(String name) throws JMSException {
		checkOutputStream();
		checkArgument(name);
	}

	/**
	 * Rejects null, empty and whitespace-only names, for example "  ", with
	 * IllegalArgumentException rather than JMSException; accepted names are stored untrimmed.
	 */
	private void checkArgument(String name) {
		if (name == null || name.trim().length() <= 0)
			throw new IllegalArgumentException(ErrorMsgManager.getLocalizedString(JeusMessage_JMS._3130, name));
	}

	@Override
	public void setBoolean(String key, boolean value) throws JMSException {
		checkWritable(key);

		// Code 2 is the one getBody labels BOOLEAN; a later set under the same name replaces the
		// earlier entry whatever its type.
		map.put(key, new MessageFieldEntry((byte) 2, value ? Boolean.TRUE : Boolean.FALSE));
	}

	@Override
	public void setByte(String key, byte value) throws JMSException {
		checkWritable(key);

		map.put(key, new MessageFieldEntry((byte) 3, value));
	}

	@Override
	public void setShort(String key, short value) throws JMSException {
		checkWritable(key);

		map.put(key, new MessageFieldEntry((byte) 8, value));
	}

	@Override
	public void setChar(String key, char value) throws JMSException {
		checkWritable(key);

		map.put(key, new MessageFieldEntry((byte) 9, value));
	}

	@Override
	public void setInt(String key, int value) throws JMSException {
		checkWritable(key);

		map.put(key, new MessageFieldEntry((byte) 1, value));
	}

	@Override
	public void setLong(String key, long value) throws JMSException {
		checkWritable(key);

		map.put(key, new MessageFieldEntry((byte) 7, value));
	}

	@Override
	public void setFloat(String key, float value) throws JMSException {
		checkWritable(key);

		map.put(key, new MessageFieldEntry((byte) 4, value));
	}

	@Override
	public void setDouble(String key, double value) throws JMSException {
		checkWritable(key);

		map.put(key, new MessageFieldEntry((byte) 5, value));
	}

	@Override
	public void setString(String key, String value) throws JMSException {
		checkWritable(key);

		// A null string is stored as an entry with a null value, so itemExists is true for it and
		// getString returns null.
		map.put(key, new MessageFieldEntry((byte) 6, value == null ? null : value));

	}

	@Override
	public void setBytes(String key, byte[] value) throws JMSException {
		checkWritable(key);

		// Copies the caller's array so later changes to it do not alter the message body.
		byte[] array = new byte[value.length];
		System.arraycopy(value, 0, array, 0, value.length);

		map.put(key, new MessageFieldEntry((byte) 10, array));

	}

	@Override
	public void setBytes(String key, byte[] value, int start, int length) throws JMSException {
		checkWritable(key);

		// Copies value[start, start+length), for example start 2 and length 3 take indexes 2 to 4;
		// System.arraycopy throws IndexOutOfBoundsException if that range leaves the array.
		byte[] array = new byte[length];
		System.arraycopy(value, start, array, 0, length);

		map.put(key, new MessageFieldEntry((byte) 10, array));

	}

	@Override
	public void setObject(String key, Object value) throws JMSException {
		checkWritable(key);
		byte entryType;

		// A null value is typed as a string entry, matching setString(key, null).
		if (value == null || value instanceof String) {
			entryType = 6;
		} else if (value instanceof Byte) {
			entryType = 3;
		} else if (value instanceof Double) {
			entryType = 5;
		} else if (value instanceof Float) {
			entryType = 4;
		} else if (value instanceof Integer) {
			entryType = 1;
		} else if (value instanceof Long) {
			entryType = 7;
		} else if (value instanceof Short) {
			entryType = 8;
		} else if (value instanceof Boolean) {
			entryType = 2;
		} else if (value instanceof Character) {
			entryType = 9;
		} else if (value instanceof byte[]) {
			// beware of byte[].
			byte[] result = (byte[]) value;
			byte[] array = new byte[result.length];
			System.arraycopy(result, 0, array, 0, result.length);
			value = array;

			entryType = 10;
		} else {
			// Any other type, such as a List, is refused and the map stays unchanged.
			throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._4223);
		}

		map.put(key, new MessageFieldEntry(entryType, value));

	}

	@Override
	public boolean itemExists(String key) throws JMSException {
		// Does no name check, so a null or blank name gets containsKey's answer instead of an
		// exception.
		return map.containsKey(key);
	}

	@Override
	public void clearBody() {
		// The current map is only moved aside when no saved body exists yet. Otherwise it is
		// cleared in place, and recoverBody restores the body saved first.
		if (originalMap == null) {
			originalMap = map;
			map = new HashMap<>();
		} else
			map.clear();

		super.clearBody();
	}

	@Override
	void marshal(DataOutput out) throws IOException {
		// Wire format: an int count, then each name via ProtocolUtil.writeString followed by the
		// entry's own marshal output, in HashMap iteration order.
		out.writeInt(map.size());

		for (Map.Entry<String, Object> mapEntry : map.entrySet()) {
			String key = mapEntry.getKey();
			MessageFieldEntry entry = (MessageFieldEntry) mapEntry.getValue();

			ProtocolUtil.writeString(key, out);
			entry.marshal(out);
		}
	}

	@Override
	void unmarshal(DataInput in) throws IOException {
		// Cleared first so the body holds only what the stream carries; a name repeated in the
		// stream keeps its last entry.
		map.clear();

		int size = in.readInt();
		// Runs exactly size times, for example 3 gives 3 reads; a zero or negative count reads
		// nothing.
		while (size-- > 0) {
			String key = ProtocolUtil.readString(in);
			MessageFieldEntry entry = new MessageFieldEntry(in);
			map.put(key, entry);
		}
	}

	@Override
	protected void recoverBody() {
		// Acts only if clearBody saved a body; nulling the field lets the next clearBody save
		// again.
		if (originalMap != null) {
			map = originalMap;
			originalMap = null;
		}
	}

	public Map getMap() {
		// The view wraps the map current at this call; a first clearBody swaps in a new map, so
		// the view keeps showing the saved body.
		return Collections.unmodifiableMap(map);
	}

	@Override
	public Object clone() {
		MapMessageImpl cloned = (MapMessageImpl) getMessageClone();
		// HashMap.clone is shallow: each message gets its own map, so puts and removes stay
		// separate, but both share the same MessageFieldEntry objects.
		cloned.map = (HashMap<String, Object>) this.map.clone();

		return cloned;
	}

	@Override
	public String toString() {
		return "MapMessage " + super.toString();
	}

	@Override
	public boolean needToShortenBody() {
		return true;
	}

	@Override
	public String getBody(boolean detail) {
		// Builds one line per entry as name={TYPE}value. Without detail, a line is added only
		// while the total stays within MAX_MESSAGE_VIEW_SIZE: for a limit of 100 with 90
		// characters written, a 20-character line makes 110, so a summary with the entry count is
		// appended and the loop stops.
		StringBuffer body = new StringBuffer(JeusJMSProperties.MAX_MESSAGE_VIEW_SIZE);
		String key;
		MessageFieldEntry entry;

		for (Map.Entry<String, Object> mapEntry : this.map.entrySet()) {
			key = mapEntry.getKey();
			entry = (MessageFieldEntry) mapEntry.getValue();

			switch (entry.getType()) {
			case 6:
				key += "={STRING}";
				break;
			case 10:
				key += "={BYTE_ARRAY}";
				break;
			case 2:
				key += "={BOOLEAN}";
				break;
			case 9:
				key += "={CHAR}";
				break;
			case 3:
				key += "={BYTE}";
				break;
			case 8:
				key += "={SHORT}";
				break;
			case 1:
				key += "={INTEGER}";
				break;
			case 7:
				key += "={LONG}";
				break;
			case 4:
				key += "={FLOAT}";
				break;
			case 5:
				key += "={DOUBLE}";
				break;
			default:
				key += "={INVALID_TYPE}";
				break;
			}

			key += entry.getValue() + "\n";

			if (detail || key.length() + body.length() <= JeusJMSProperties.MAX_MESSAGE_VIEW_SIZE)
				body.append(key);
			else {
				body.append("... [Total length:" + this.map.size() + "entries]");
				break;
			}
		}

		return body.toString();
	}

	@Override
	public JmsMessageType exportMessage() throws JMSException {

		JmsMessageType mMessage = super.exportMessage();

		JmsMessageBodyType mBody = new JmsMessageBodyType();

		JmsMapBodyType mMap = new JmsMapBodyType();
		List<JmsEntryType> mEntry = mMap.getEntry();
		String key;
		MessageFieldEntry entry;
		Object value;

		for (Map.Entry<String, Object> mapEntry : map.entrySet()) {
			key = mapEntry.getKey();
			entry = (MessageFieldEntry) mapEntry.getValue();
			value = entry.getValue();

			JmsEntryType curEntry = new JmsEntryType();
			curEntry.setName(key);

			switch (entry.getType()) {
			case 6:
				curEntry.setString((String) value);
				break;
			case 10:
				curEntry.setBytes((byte[]) value);
				break;
			case 2:
				curEntry.setBoolean((Boolean) value);
				break;
			case 9:
				// A char is exported as a one-character string, the length importMessage requires.
				curEntry.setChar(value.toString());
				break;
			case 3:
				curEntry.setByte((Byte) value);
				break;
			case 8:
				curEntry.setShort((Short) value);
				break;
			case 1:
				curEntry.setInt((Integer) value);
				break;
			case 7:
				curEntry.setLong((Long) value);
				break;
			case 4:
				curEntry.setFloat((Float) value);
				break;
			case 5:
				curEntry.setDouble((Double) value);
				break;
			// An unknown type code still adds an entry with only its name, which importMessage
			// skips because no value field is set.
			default:
				break;
			}

			mEntry.add(curEntry);
		}

		mBody.setMapMessageBody(mMap);

		mMessage.setBody(mBody);

		return mMessage;
	}

	@Override
	public void importMessage(JmsMessageType mMessage, DestinationIdentity currDest, boolean isRestore)
			throws JMSException {

		// Header state is restored first; the body then needs a body, a map body and an entry
		// list, each failing with its own JMSException.
		super.importMessage(mMessage, currDest, isRestore);

		if (!mMessage.isSetBody())
			throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._2245);

		JmsMessageBodyType mBody = mMessage.getBody();
		if (!mBody.isSetMapMessageBody())
			throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._2243);

		JmsMapBodyType mMap = mBody.getMapMessageBody();
		if (!mMap.isSetEntry())
			throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._2246);

		List<JmsEntryType> mEntry = mMap.getEntry();

		// Entries go through the public setters, so names are validated and checkOutputStream must
		// pass. The map is not cleared, so imported names add to or replace existing entries. The
		// first value field found set decides the type.
		for (JmsEntryType curEntry : mEntry) {

			String key = curEntry.getName();

			if (curEntry.isSetBoolean())
				setBoolean(key, curEntry.getBoolean());

			else if (curEntry.isSetByte())
				setByte(key, curEntry.getByte());

			else if (curEntry.isSetBytes())
				setBytes(key, curEntry.getBytes());

			else if (curEntry.isSetChar()) {
				String chars = curEntry.getChar();
				if (chars.length() != 1)
					throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._2247);
				setChar(key, chars.charAt(0));

			} else if (curEntry.isSetDouble())
				setDouble(key, curEntry.getDouble());

			else if (curEntry.isSetFloat())
				setFloat(key, curEntry.getFloat());

			else if (curEntry.isSetInt())
				setInt(key, curEntry.getInt());

			else if (curEntry.isSetLong())
				setLong(key, curEntry.getLong());

			else if (curEntry.isSetShort())
				setShort(key, curEntry.getShort());

			else if (curEntry.isSetString())
				setString(key, curEntry.getString());
		}
	}
}
