// Stand-in for the host application server's console: the base of its configuration commands;
// finds a server's configuration in the domain (this stand-in has no server templates).
package jeus.tool.console.command.configuration;

import jeus.server.config.Utils;
import jeus.server.config.util.QueryFactory;
import jeus.tool.console.command.util.AbstractUtilCommand;
import jeus.xml.binding.jeusDD.DomainType;
import jeus.xml.binding.jeusDD.ServerType;

public abstract class AbstractConfigurationCommand extends AbstractUtilCommand {
	/**
	 * @return null when the domain has no server of that name
	 */
	public static ServerType findServerTypeIncludingServerTemplate(String serverName, DomainType domain) {
		return (ServerType) Utils.read(domain, QueryFactory.getServer(serverName));
	}
}
