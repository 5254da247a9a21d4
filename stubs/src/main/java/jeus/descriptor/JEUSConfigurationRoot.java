// Stand-in for the host application server's configuration root: the domain descriptor, read
// once with JAXB into the jeusDD beans, from the file that the system property jeus.config names,
// or else from the resource /domain.xml on the class path.
package jeus.descriptor;

import java.io.File;
import java.net.URL;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

import jeus.server.Server;
import jeus.xml.binding.jeusDD.DomainType;
import jeus.xml.binding.jeusDD.JmsServerType;
import jeus.xml.binding.jeusDD.ServerType;

public class JEUSConfigurationRoot {
	public static final String CONFIG_PROPERTY = "jeus.config";
	public static final String DEFAULT_RESOURCE = "/domain.xml";

	private static JEUSConfigurationRoot instance;

	private final DomainType domainType;

	private JEUSConfigurationRoot(DomainType domainType) {
		this.domainType = domainType;
	}

	public static synchronized JEUSConfigurationRoot getInstance() {
		if (instance == null)
			instance = new JEUSConfigurationRoot(load());
		return instance;
	}

	private static DomainType load() {
		String file = System.getProperty(CONFIG_PROPERTY);
		try {
			Unmarshaller unmarshaller = JAXBContext.newInstance(DomainType.class).createUnmarshaller();
			if (file != null)
				return (DomainType) unmarshaller.unmarshal(new File(file));
			URL resource = JEUSConfigurationRoot.class.getResource(DEFAULT_RESOURCE);
			if (resource == null)
				throw new IllegalStateException("neither -D" + CONFIG_PROPERTY + " nor " + DEFAULT_RESOURCE + " on the class path");
			return (DomainType) unmarshaller.unmarshal(resource);
		} catch (JAXBException e) {
			throw new IllegalStateException("cannot read the domain configuration " + (file == null ? DEFAULT_RESOURCE : file), e);
		}
	}

	public DomainType getDomainType() {
		return domainType;
	}

	/**
	 * @return null when the domain has no server of that name
	 */
	public ServerType getServerType(String serverName) {
		if (domainType.getServers() != null) {
			for (ServerType server : domainType.getServers().getServer()) {
				if (server.getName().equals(serverName))
					return server;
			}
		}
		return null;
	}

	public JmsServerType getJMSEngineDescriptor() {
		return getServerType(Server.getInstance().getServerName()).getJmsEngine();
	}
}
