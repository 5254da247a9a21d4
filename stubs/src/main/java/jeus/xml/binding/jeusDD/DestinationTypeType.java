// Stand-in for the host application server's configuration bean (JAXB binding of the domain
// descriptor): only the members that the JMS code reads.
package jeus.xml.binding.jeusDD;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;

@XmlEnum
public enum DestinationTypeType {
	@XmlEnumValue("queue")
	QUEUE("queue"),
	@XmlEnumValue("topic")
	TOPIC("topic");

	private final String value;

	DestinationTypeType(String value) {
		this.value = value;
	}

	public String value() {
		return value;
	}

	public static DestinationTypeType fromValue(String value) {
		for (DestinationTypeType type : values()) {
			if (type.value.equals(value))
				return type;
		}
		throw new IllegalArgumentException(value);
	}
}
