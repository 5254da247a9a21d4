/*
 * Holds JMS message properties as a map from name to a boxed primitive or String. Typed getters
 * convert the stored value, widening smaller integer or float types and parsing Strings with the
 * wrapper's valueOf. Other stored types raise a JMSException built by JMSExceptionFactory. Setters
 * reject a null or blank name, and the String and Object setters ignore a null value.
 * writeExternal writes a count and then, for each entry, the name, a one-byte type tag and the
 * value; readExternal clears the map and reads the same layout back.
 */
package jeus.jms.common.message;

import jeus.jms.ISerializable;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.jms.JMSException;

import jeus.jms.common.util.EnumerationSet;
import jeus.jms.common.util.JMSExceptionFactory;
import jeus.jms.common.util.log.JeusMessage_JMS;
import jeus.util.ErrorMsgManager;
import jeus.util.ProtocolUtil;

/**
 * JEUS JMS Message Property.
 */
public class MessageProperty extends HashMap<String, Object> implements ISerializable {

    // property name prefixes
    public static final String JEUS_PROPERTY = "JMS_JEUS_";
    /**
     * The three group names below all start with this prefix.
     */
    public static final String MESSAGE_GROUP_PROPERTY = "JMS_JEUS_MSG_GROUP_";

    public static final String SCHEDULE = "JMS_JEUS_Schedule";
    public static final String REDELIVERY_LIMIT = "JMS_JEUS_RedeliveryLimit";
    public static final String COMPACTION = "JMS_JEUS_Compaction";
    public static final String MESSAGE_GROUP_NAME = "JMS_JEUS_MSG_GROUP_NAME";
    public static final String MESSAGE_GROUP_NUMBERING = "JMS_JEUS_MSG_GROUP_NUMBERING";
    public static final String MESSAGE_GROUP_END = "JMS_JEUS_MSG_GROUP_END";

    public static final String SEND_WITH_LPQ = "JMS_JEUS_USE_LPQ";

    public static final String MESSAGE_TYPE = "JMS_JEUS_MESSAGE_TYPE";

    public MessageProperty() {
    }

    /**
     * Copies the given mappings without the type check that setObjectProperty applies.
     */
    public MessageProperty(Map<String, Object> m) {
        super(m);
    }

    /**
     * A missing name yields false. A String goes through Boolean.valueOf, so "TRUE" gives true and
     * "yes" gives false. Any other type, even an Integer, throws.
     */
    public boolean getBooleanProperty(String name) throws JMSException {
        Object temp = get(name);
        if (temp == null) {
            return false;
        }
        if (temp instanceof Boolean) {
            return ((Boolean) temp).booleanValue();
        } else if (temp instanceof String) {
            return Boolean.valueOf((String) temp).booleanValue();
        } else {
            throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._4228, 8);
        }
    }

    /**
     * A missing name throws NumberFormatException, not JMSException. A String out of range, such
     * as "128", throws NumberFormatException from Byte.valueOf.
     */
    public byte getByteProperty(String name) throws JMSException {
        Object temp = get(name);
        if (temp == null) {
            throw new NumberFormatException("null");
        }
        if (temp instanceof Byte) {
            return ((Byte) temp).byteValue();
        } else if (temp instanceof String) {
            return Byte.valueOf((String) temp).byteValue();
        } else {
            throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._4228, 8);
        }
    }

    /**
     * Accepts a Byte by widening, e.g. Byte 5 returns 5; an Integer is rejected even when it is
     * small.
     */
    public short getShortProperty(String name) throws JMSException {
        Object temp = get(name);
        if (temp == null) {
            throw new NumberFormatException("null");
        }
        if (temp instanceof Short) {
            return ((Short) temp).shortValue();
        } else if (temp instanceof Byte) {
            return ((Byte) temp).shortValue();
        } else if (temp instanceof String) {
            return Short.valueOf((String) temp).shortValue();
        } else {
            throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._4228, 8);
        }
    }

    /**
     * Widens Byte and Short; Long, Float and Double are rejected rather than narrowed.
     */
    public int getIntProperty(String name) throws JMSException {
        Object temp = get(name);
        if (temp == null) {
            throw new NumberFormatException("null");
        }
        if (temp instanceof Integer) {
            return ((Integer) temp).intValue();
        } else if (temp instanceof Byte) {
            return ((Byte) temp).intValue();
        } else if (temp instanceof Short) {
            return ((Short) temp).intValue();
        } else if (temp instanceof String) {
            return Integer.valueOf((String) temp).intValue();
        } else {
            throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._4228, 8);
        }
    }

    /**
     * Widens every integer type, so a stored Byte -1 returns -1L.
     */
    public long getLongProperty(String name) throws JMSException {
        Object temp = get(name);
        if (temp == null) {
            throw new NumberFormatException("null");
        }
        if (temp instanceof Long) {
            return ((Long) temp).longValue();
        } else if (temp instanceof Byte) {
            return ((Byte) temp).longValue();
        } else if (temp instanceof Short) {
            return ((Short) temp).longValue();
        } else if (temp instanceof Integer) {
            return ((Integer) temp).longValue();
        } else if (temp instanceof String) {
            return Long.valueOf((String) temp).longValue();
        } else {
            throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._4228, 8);
        }
    }

    /**
     * Here a missing name throws NullPointerException, whereas the integer getters throw
     * NumberFormatException.
     */
    public float getFloatProperty(String name) throws JMSException {
        Object temp = get(name);
        if (temp == null) {
            throw new NullPointerException();
        }
        if (temp instanceof Float) {
            return ((Float) temp).floatValue();
        } else if (temp instanceof String) {
            return Float.valueOf((String) temp).floatValue();
        } else {
            throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._4228, 8);
        }
    }

    /**
     * A Float is widened exactly, so 0.1f returns 0.10000000149011612 and not 0.1.
     */
    public double getDoubleProperty(String name) throws JMSException {
        Object temp = get(name);
        if (temp == null) {
            throw new NullPointerException();
        }
        if (temp instanceof Double) {
            return ((Double) temp).doubleValue();
        } else if (temp instanceof Float) {
            return ((Float) temp).doubleValue();
        } else if (temp instanceof String) {
            return Double.valueOf((String) temp).doubleValue();
        } else {
            throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._4228, 8);
        }
    }

    /**
     * Never throws: any other non-null value goes through toString, e.g. Integer 42 returns "42".
     */
    public String getStringProperty(String name) throws JMSException {
        Object temp = get(name);
        if (temp == null) {
            return null;
        }
        if (temp instanceof String) {
            return (String) temp;
        }
        return temp.toString();
    }

    public Object getObjectProperty(String name) throws JMSException {
        return get(name);
    }

    Enumeration getPropertyNames() throws JMSException {
        return new EnumerationSet<String>(keySet());
    }

    /**
     * Stores the shared Boolean constants instead of new instances.
     */
    public void setBooleanProperty(String name, boolean value) {
        checkArgument(name);
        put(name, value ? Boolean.TRUE : Boolean.FALSE);
    }

    /**
     * Autoboxing stores the wrapper matching the parameter type, so a value set here as a Byte can
     * later be read back by the short, int or long getters.
     */
    public void setByteProperty(String name, byte value) {
        checkArgument(name);
        put(name, value);
    }

    public void setShortProperty(String name, short value) {
        checkArgument(name);
        put(name, value);
    }

    public void setIntProperty(String name, int value) {
        checkArgument(name);
        put(name, value);
    }

    public void setLongProperty(String name, long value) {
        checkArgument(name);
        put(name, value);
    }

    public void setFloatProperty(String name, float value) {
        checkArgument(name);
        put(name, value);
    }

    public void setDoubleProperty(String name, double value) {
        checkArgument(name);
        put(name, value);
    }

    /**
     * A null value leaves any earlier mapping for this name in place instead of removing it.
     */
    public void setStringProperty(String name, String value) {
        checkArgument(name);
        if (value == null) {
            return;
        }
        put(name, value);
    }

    /**
     * Only these eight wrapper types are stored, and a null value is ignored just as in
     * setStringProperty.
     */
    public void setObjectProperty(String name, Object value) throws JMSException {
        checkArgument(name);
        if (value == null) {
            return;
        }

        if (value instanceof String || value instanceof Byte || value instanceof Double || value instanceof Float ||
                value instanceof Integer || value instanceof Long || value instanceof Short ||
                value instanceof Boolean) {
            put(name, value);
        } else {
            throw JMSExceptionFactory.createJMSException(JeusMessage_JMS._4223, 8);
        }
    }

    /**
     * Rejects null, "" and whitespace-only names such as "   " with an IllegalArgumentException.
     */
    private void checkArgument(String name) {
        if (name == null || name.trim().isEmpty()) {
            throw new IllegalArgumentException(ErrorMsgManager.getLocalizedString(JeusMessage_JMS._3130, name));
        }
    }

    @Override
    public void readExternal(DataInput in) throws IOException {
        // Clearing first means the map holds only the entries read from this stream.
        clear();
        int size = in.readInt();

        byte type;
        String name;
        // Runs exactly size times; a zero or negative count reads nothing.
        while (size-- > 0) {
            name = ProtocolUtil.readString(in);
            type = in.readByte();

            // Tags map 1 int, 2 boolean, 3 byte, 4 float, 5 double, 6 String, 7 long, 8 short,
            // matching writeExternal; for a tag not listed here, nothing is stored and no value
            // bytes are read.
            switch (type) {
                case 1:
                    put(name, in.readInt());
                    break;
                case 2:
                    put(name, in.readBoolean() ? Boolean.TRUE : Boolean.FALSE);
                    break;
                case 3:
                    put(name, in.readByte());
                    break;
                case 4:
                    put(name, in.readFloat());
                    break;
                case 5:
                    put(name, in.readDouble());
                    break;
                case 6:
                    put(name, ProtocolUtil.readString(in));
                    break;
                case 7:
                    put(name, in.readLong());
                    break;
                case 8:
                    put(name, in.readShort());
                    break;
            }
        }
    }

    @Override
    public void writeExternal(DataOutput out) throws IOException {
        // The count goes first so readExternal knows how many entries follow.
        out.writeInt(size());
        for (Map.Entry<String, Object> entry : entrySet()) {
            String name = entry.getKey();
            Object value = entry.getValue();

            ProtocolUtil.writeString(name, out);
            // A null value is written under the String tag, so it comes back through tag 6.
            if (value == null) {
                out.writeByte(6);
                ProtocolUtil.writeString((String) value, out);
            } else if (value instanceof String) {
                out.writeByte(6);
                ProtocolUtil.writeString((String) value, out);
            } else if (value instanceof Byte) {
                out.writeByte(3);
                out.writeByte(((Byte) value).byteValue());
            } else if (value instanceof Double) {
                out.writeByte(5);
                out.writeDouble(((Double) value).doubleValue());
            } else if (value instanceof Float) {
                out.writeByte(4);
                out.writeFloat(((Float) value).floatValue());
            } else if (value instanceof Integer) {
                out.writeByte(1);
                out.writeInt(((Integer) value).intValue());
            } else if (value instanceof Long) {
                out.writeByte(7);
                out.writeLong(((Long) value).longValue());
            } else if (value instanceof Short) {
                out.writeByte(8);
                out.writeShort(((Short) value).shortValue());
            } else if (value instanceof Boolean) {
                out.writeByte(2);
                out.writeBoolean(((Boolean) value).booleanValue());
            }
        }
    }

    /**
     * Builds a separate map that shares the value objects; adding or removing entries in the copy
     * leaves the original unchanged.
     */
    public MessageProperty getClone() {
        MessageProperty clone = new MessageProperty();
        for (Map.Entry<String, Object> stringObjectEntry : entrySet()) {
            clone.put(stringObjectEntry.getKey(), stringObjectEntry.getValue());
        }
        return clone;
    }
}
