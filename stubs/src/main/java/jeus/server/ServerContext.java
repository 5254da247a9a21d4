// Stand-in for the host application server's runtime context: the domain's name and directories.
// The domain's root directory is the system property jeus.domain.home, or else
// domains/<domain name> under the working directory.
package jeus.server;

import java.io.File;

import jeus.descriptor.JEUSConfigurationRoot;

public class ServerContext {
	public static final String HOME_PROPERTY = "jeus.domain.home";

	private final String serverName;

	ServerContext(String serverName) {
		this.serverName = serverName;
	}

	public String getDomainName() {
		return JEUSConfigurationRoot.getInstance().getDomainType().getName();
	}

	public String getDomainNameDir(String domainName) {
		String home = System.getProperty(HOME_PROPERTY);
		return home != null ? home : new File(System.getProperty("user.dir"), "domains" + File.separator + domainName).getPath();
	}

	public ServerContext currentDomain() {
		return this;
	}

	public String getRootPath() {
		return getDomainNameDir(getDomainName());
	}

	/** This stand-in runs no cloud (dynamically provisioned) servers. */
	public boolean isCloudMode() {
		return false;
	}

	public String getEmbeddedDerbyLogDirPath() {
		return getRootPath() + File.separator + "servers" + File.separator + serverName + File.separator + "logs";
	}
}
