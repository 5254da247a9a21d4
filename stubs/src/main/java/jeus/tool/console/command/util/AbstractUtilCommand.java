// Stand-in for the host application server's console: the base of its commands, run on the
// domain's admin server. Gives the -server and -cluster options, the name of the server the
// console works on (see jeus.server.Server), the texts of the message catalogues, the
// configuration queries of a server or cluster, and the text of an activated change.
package jeus.tool.console.command.util;

import jeus.server.Server;
import jeus.server.config.util.QueryFactory;
import jeus.tool.console.executor.Command;
import jeus.tool.console.message.JeusMessage_Command;
import jeus.util.message.JeusMessageBundles;
import jeus.util.server.config.ConfigurationChange;

import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

public abstract class AbstractUtilCommand implements Command {
	public Options getServerOptions() {
		Options options = new Options();
		options.addOption(new Option("server", true, getMessage(JeusMessage_Command._1)));
		return options;
	}

	public Options getClusterOptions() {
		Options options = getServerOptions();
		options.addOption(new Option("cluster", true, getMessage(JeusMessage_Command._2)));
		return options;
	}

	public boolean isAdminServer() {
		return true;
	}

	public String getServerName() {
		return Server.getInstance().getServerName();
	}

	public String getMessage(int code) {
		return JeusMessageBundles.getMessage(code);
	}

	public String getMessage(int code, Object[] args) {
		return JeusMessageBundles.getMessage(code, args);
	}

	public String[] getMessages(int[] codes) {
		String[] messages = new String[codes.length];
		for (int i = 0; i < codes.length; i++)
			messages[i] = getMessage(codes[i]);
		return messages;
	}

	public String getServerQuery(String serverName) {
		return QueryFactory.getServer(serverName);
	}

	public String getClusterQuery(String clusterName) {
		return "clusters.cluster.{? name == '" + clusterName + "' }";
	}

	public String getMessageForResult(ConfigurationChange change) {
		return change.getResult() == ConfigurationChange.RESULT.ACTIVATED ? getMessage(JeusMessage_Command._3)
				: getMessage(JeusMessage_Command._4, new Object[] { change.getPendingCause() });
	}
}
