// Stand-in for the host application server's configuration bean (JAXB binding of the domain
// descriptor): only the members that the JMS code reads.
// The servers listed under standby-servers (each also listed under servers) take over failed
// servers of the cluster; the others are its active servers.
package jeus.xml.binding.jeusDD;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class ClusterType {
	@XmlElement(name = "name")
	protected String name;
	@XmlElement(name = "servers")
	protected ServerNamesType servers;
	@XmlElement(name = "standby-servers")
	protected ServerNamesType standbyServers;
	@XmlElement(name = "jms-resource")
	protected JmsResourceType jmsResource;

	public String getName() {
		return name;
	}

	public ServerNamesType getServers() {
		return servers;
	}

	public boolean isSetServers() {
		return servers != null;
	}

	public ServerNamesType getStandbyServers() {
		return standbyServers;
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
