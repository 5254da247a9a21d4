/*
 * Disconnects one JMS client from a server. run connects to the server's MBean server and queries
 * the JMSClientResource MBean with the given name. It then calls shutdown on a typed proxy for it.
 * Connection and query failures are rethrown as Common_27 CommandExceptions.
 */
package jeus.tool.console.command.jms;

import java.io.IOException;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

import jeus.jms.common.JeusJMSProperties;
import jeus.jms.server.mbean.JMSClientResourceMBean;
import jeus.management.ClientSideJMXUtility;
import jeus.management.JMXUtility;
import jeus.tool.console.executor.CommandException;
import jeus.tool.console.executor.ConsoleContext;
import jeus.tool.console.message.JeusMessage_JMSCommands;
import jeus.tool.console.model.Result;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

public class JMSBanClientCommand extends JMSAbstractServerCommand {
	private static final String NAME = "name";

	@Override
	public int getDescriptionMsgNumber() {
		return JeusMessage_JMSCommands.BanClient_13001;
	}

	@Override
	public Options getOptions() {
		// Uses the server-only target options plus a required client name.
		Options opt = getServerOptions();

		Option optname = new Option(NAME, true, getMessage(JeusMessage_JMSCommands.BanClient_13002));
		optname.setArgName(getMessage(JeusMessage_JMSCommands.BanClient_13003));
		optname.setRequired(true);
		opt.addOption(optname);
		return opt;
	}

	@Override
	public String getSecurity() {
		return getName();
	}

	public Result run(CommandLine commandLine, ConsoleContext context) throws CommandException {
		Result result = new Result();

		String server = getTargetName(commandLine);
		MBeanServerConnection con = null;
		try {
			con = getMBeanServerConnection(server);
		} catch (Exception e) {
			throw new CommandException(JeusMessage_JMSCommands.Common_27, new Object[] { e });
		}

		String name = commandLine.getOptionValue(NAME);

		ObjectName[] detectedObjectName;
		try {
			detectedObjectName =
					JMXUtility.queryMBean(con, server, null, "JMSClientResource", name, null, null);
		} catch (IOException e) {
			throw new CommandException(JeusMessage_JMSCommands.Common_27, new Object[] { e });
		}

		// With no matching MBean, the error chosen depends on
		// JeusJMSProperties.CREATE_FACILITY_MBEANS.
		if (detectedObjectName.length < 1) {
			if (!JeusJMSProperties.CREATE_FACILITY_MBEANS) {
				throw new CommandException(JeusMessage_JMSCommands.BanClient_13004);
			} else {
				throw new CommandException(JeusMessage_JMSCommands.BanClient_13005);
			}
		}

		// Checked only when assertions are enabled; otherwise the first match is used even if
		// several are returned.
		assert detectedObjectName.length == 1;

		JMSClientResourceMBean targetEntry =
				ClientSideJMXUtility.getProxy(con, detectedObjectName[0], JMSClientResourceMBean.class, false);

		targetEntry.shutdown();

		// The success message is set only after shutdown returns without throwing.
		result.setMessage(JeusMessage_JMSCommands.Common_13);

		return result;
	}

	public String[] getAliases() {
		return new String[] { "killentry", "banentry"};
	}

	public String getName() {
		return "ban-jms-client";
	}
}
