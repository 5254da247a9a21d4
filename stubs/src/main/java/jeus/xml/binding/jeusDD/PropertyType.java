// Stand-in for the host application server's configuration bean (JAXB binding of the domain
// descriptor): only the members that the JMS code reads.
package jeus.xml.binding.jeusDD;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class PropertyType {
	@XmlElement(name = "key")
	protected String key;
	@XmlElement(name = "value")
	protected String value;

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}
}
