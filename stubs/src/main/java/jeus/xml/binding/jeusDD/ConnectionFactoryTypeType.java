// Stand-in for the host application server's configuration bean (JAXB binding of the domain
// descriptor): only the members that the JMS code reads.
package jeus.xml.binding.jeusDD;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;

@XmlEnum
public enum ConnectionFactoryTypeType {
	@XmlEnumValue("nonxa")
	NONXA("nonxa"),
	@XmlEnumValue("queue")
	QUEUE("queue"),
	@XmlEnumValue("topic")
	TOPIC("topic"),
	@XmlEnumValue("xa")
	XA("xa"),
	@XmlEnumValue("xaqueue")
	XAQUEUE("xaqueue"),
	@XmlEnumValue("xatopic")
	XATOPIC("xatopic");

	private final String value;

	ConnectionFactoryTypeType(String value) {
		this.value = value;
	}

	public String value() {
		return value;
	}

	public static ConnectionFactoryTypeType fromValue(String value) {
		for (ConnectionFactoryTypeType type : values()) {
			if (type.value.equals(value))
				return type;
		}
		throw new IllegalArgumentException(value);
	}
}
