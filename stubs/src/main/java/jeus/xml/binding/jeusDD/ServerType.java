// Stand-in for the host application server's configuration bean (JAXB binding of the domain
// descriptor): only the members that the JMS code reads.
// The listen address and port are those of the server's base listener, which the JMS service
// channels share (port 0 picks a free port).
package jeus.xml.binding.jeusDD;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class ServerType {
	@XmlElement(name = "name")
	protected String name;
	@XmlElement(name = "listen-address")
	protected String listenAddress;
	@XmlElement(name = "listen-port")
	protected Integer listenPort;
	@XmlElement(name = "jms-engine")
	protected JmsServerType jmsEngine;
	@XmlElement(name = "jms-resource")
	protected JmsResourceType jmsResource;

	public String getName() {
		return name;
	}

	public String getListenAddress() {
		return listenAddress;
	}

	public int getListenPort() {
		return listenPort == null ? 0 : listenPort;
	}

	public JmsServerType getJmsEngine() {
		return jmsEngine;
	}

	public boolean isSetJmsEngine() {
		return jmsEngine != null;
	}

	public JmsResourceType getJmsResource() {
		return jmsResource;
	}

	public void setJmsResource(JmsResourceType jmsResource) {
		this.jmsResource = jmsResource;
	}

	public boolean isSetJmsResource() {
		return jmsResource != null;
	}
}
