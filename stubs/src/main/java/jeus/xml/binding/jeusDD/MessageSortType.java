// Stand-in for the host application server's configuration bean (JAXB binding of the domain
// descriptor): only the members that the JMS code reads.
// Sorts a durable subscription's messages by the value of the property named by key.
package jeus.xml.binding.jeusDD;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;

@XmlAccessorType(XmlAccessType.FIELD)
public class MessageSortType {
	@XmlElement(name = "name")
	protected String name;
	@XmlElement(name = "direction")
	protected Direction direction;
	@XmlElement(name = "key")
	protected String key;
	@XmlElement(name = "type")
	protected KeyType type;

	public String getName() {
		return name;
	}

	public Direction getDirection() {
		return direction == null ? Direction.ASCENDING : direction;
	}

	public String getKey() {
		return key;
	}

	public KeyType getType() {
		return type;
	}

	public boolean isSetType() {
		return type != null;
	}

	@XmlEnum
	public enum Direction {
		@XmlEnumValue("ascending")
		ASCENDING("ascending"),
		@XmlEnumValue("descending")
		DESCENDING("descending");

		private final String value;

		Direction(String value) {
			this.value = value;
		}

		public String value() {
			return value;
		}
	}

	@XmlEnum
	public enum KeyType {
		@XmlEnumValue("String")
		STRING("String"),
		@XmlEnumValue("Integer")
		INTEGER("Integer"),
		@XmlEnumValue("Long")
		LONG("Long"),
		@XmlEnumValue("Double")
		DOUBLE("Double");

		private final String value;

		KeyType(String value) {
			this.value = value;
		}

		public String value() {
			return value;
		}
	}
}
