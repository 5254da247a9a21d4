// Stand-in for the host application server's configuration bean (JAXB binding of the domain
// descriptor): only the members that the JMS code reads.
package jeus.xml.binding.jeusDD;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class ServersType {
	@XmlElement(name = "server")
	protected List<ServerType> server;

	public List<ServerType> getServer() {
		if (server == null)
			server = new ArrayList<ServerType>();
		return server;
	}
}
