// Stand-in for the host application server's JAXB object factory of the domain descriptor beans.
package jeus.xml.binding.jeusDD;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {
	public DestinationType createDestinationType() {
		return new DestinationType();
	}

	public ConnectionFactoryType createConnectionFactoryType() {
		return new ConnectionFactoryType();
	}
}
