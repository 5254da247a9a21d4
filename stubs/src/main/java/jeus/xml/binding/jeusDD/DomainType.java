// Stand-in for the host application server's configuration bean (JAXB binding of the domain
// descriptor): only the members that the JMS code reads.
package jeus.xml.binding.jeusDD;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "domain")
@XmlAccessorType(XmlAccessType.FIELD)
public class DomainType {
	@XmlElement(name = "name")
	protected String name;
	@XmlElement(name = "servers")
	protected ServersType servers;
	@XmlElement(name = "clusters")
	protected ClustersType clusters;

	public String getName() {
		return name;
	}

	public ServersType getServers() {
		return servers;
	}

	public ClustersType getClusters() {
		return clusters;
	}
}
