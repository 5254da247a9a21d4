// Stand-in for the host application server's JAXB binding of an exported JMS message (the
// export and import of messages): only the members that the JMS code reads.
// One named value (a property, a map entry or a stream item): exactly one of its values is set; a
// char is kept as a one-character string.
package jeus.xml.binding.jeusDD;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class JmsEntryType implements Serializable {
	private static final long serialVersionUID = 1L;

	@XmlElement(name = "name")
	protected String name;
	@XmlElement(name = "boolean")
	protected Boolean booleanValue;
	@XmlElement(name = "byte")
	protected Byte byteValue;
	@XmlElement(name = "short")
	protected Short shortValue;
	@XmlElement(name = "int")
	protected Integer intValue;
	@XmlElement(name = "long")
	protected Long longValue;
	@XmlElement(name = "float")
	protected Float floatValue;
	@XmlElement(name = "double")
	protected Double doubleValue;
	@XmlElement(name = "string")
	protected String stringValue;
	@XmlElement(name = "char")
	protected String charValue;
	@XmlElement(name = "bytes")
	protected byte[] bytesValue;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Boolean getBoolean() {
		return booleanValue;
	}

	public void setBoolean(Boolean value) {
		this.booleanValue = value;
	}

	public boolean isSetBoolean() {
		return booleanValue != null;
	}

	public Byte getByte() {
		return byteValue;
	}

	public void setByte(Byte value) {
		this.byteValue = value;
	}

	public boolean isSetByte() {
		return byteValue != null;
	}

	public Short getShort() {
		return shortValue;
	}

	public void setShort(Short value) {
		this.shortValue = value;
	}

	public boolean isSetShort() {
		return shortValue != null;
	}

	public Integer getInt() {
		return intValue;
	}

	public void setInt(Integer value) {
		this.intValue = value;
	}

	public boolean isSetInt() {
		return intValue != null;
	}

	public Long getLong() {
		return longValue;
	}

	public void setLong(Long value) {
		this.longValue = value;
	}

	public boolean isSetLong() {
		return longValue != null;
	}

	public Float getFloat() {
		return floatValue;
	}

	public void setFloat(Float value) {
		this.floatValue = value;
	}

	public boolean isSetFloat() {
		return floatValue != null;
	}

	public Double getDouble() {
		return doubleValue;
	}

	public void setDouble(Double value) {
		this.doubleValue = value;
	}

	public boolean isSetDouble() {
		return doubleValue != null;
	}

	public String getString() {
		return stringValue;
	}

	public void setString(String value) {
		this.stringValue = value;
	}

	public boolean isSetString() {
		return stringValue != null;
	}

	public String getChar() {
		return charValue;
	}

	public void setChar(String value) {
		this.charValue = value;
	}

	public boolean isSetChar() {
		return charValue != null;
	}

	public byte[] getBytes() {
		return bytesValue;
	}

	public void setBytes(byte[] value) {
		this.bytesValue = value;
	}

	public boolean isSetBytes() {
		return bytesValue != null;
	}
}
