// Stand-in for the host application server's configuration bean (JAXB binding of the domain
// descriptor): only the members that the JMS code reads.
package jeus.xml.binding.jeusDD;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class VirtualListenerType {
	@XmlElement(name = "server-address")
	protected String serverAddress;
	@XmlElement(name = "port")
	protected int port;

	public String getServerAddress() {
		return serverAddress;
	}

	public int getPort() {
		return port;
	}
}
