/*
 * Lists the JMS clients of a server as one table of entry name, remote address, start time,
 * connection count and session count. run reads the detailed client list from the server's JMS
 * resource MBean, then fetches stats for each entry and sums session counts over that entry's
 * connections.
 */
package jeus.tool.console.command.jms;

import java.util.Date;
import java.util.LinkedList;

import jeus.jms.server.mbean.JMSClientEntryInfo;
import jeus.jms.server.mbean.stats.JMSClientStats;
import jeus.jms.server.mbean.stats.JMSConnectionStatsImpl;
import jeus.tool.console.executor.CommandException;
import jeus.tool.console.executor.ConsoleContext;
import jeus.tool.console.message.JeusMessage_JMSCommands;
import jeus.tool.console.model.Result;
import jeus.tool.console.model.TabularData;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;

public class JMSClientCommand extends JMSAbstractServerCommand {
	@Override
	public Options getOptions() {
		return getServerOptions();
	}

	@Override
	public int getDescriptionMsgNumber() {
		return JeusMessage_JMSCommands.Client_2002;
	}

	@Override
	public String getSecurity() {
		return getName();
	}

	public Result run(CommandLine commandLine, ConsoleContext context) throws CommandException {
		Result result = new Result();
		LinkedList<TabularData> resultList = new LinkedList<TabularData>();

		String server = getTargetName(commandLine);

		try {
			TabularData table = new TabularData();
			// Five column headings, in the same order as the five values added to each row.
			table.setDisplayNames(new int[] { JeusMessage_JMSCommands.Common_14, JeusMessage_JMSCommands.Common_15,
					JeusMessage_JMSCommands.Common_16, JeusMessage_JMSCommands.Client_2003,
					JeusMessage_JMSCommands.Client_2004, });
			JMSClientEntryInfo[] clients = getJMSResourceMBean(server).getDetailedClientsInfo();
			for (JMSClientEntryInfo client : clients) {
				String entryName = client.getEntryName();
				// Stats are looked up by the text after the first hyphen: entry x-7 gives 7; with
				// no hyphen, indexOf returns -1, so the whole name is used.
				JMSClientStats stat = getJMSResourceMBean(server).getEntryStats(entryName.substring(entryName.indexOf("-") + 1));
				long connectionCount = stat.getConnectionCount().getCount();
				long sessionCount = 0;

				// Sessions are totalled across the entry's connections, e.g. connections with 2
				// and 3 sessions give 5.
				for (JMSConnectionStatsImpl connStat : stat.getConnections()) {
					sessionCount += connStat.getSessionCount().getCount();
				}

				// The start time is shown through Date.toString, so it uses the JVM's default time
				// zone.
				table.addRow(new Object[] { client.getEntryName(), client.getRemoteAddress(), new Date(client.getStartTime()).toString(),
						connectionCount, sessionCount, });
			}
			resultList.add(table);
		} catch (Exception e) {
			// Any failure, including one from an MBean call, is rethrown as Common_27 with the
			// original exception kept as the cause.
			CommandException ex = new CommandException(JeusMessage_JMSCommands.Common_27);
			ex.initCause(e);
			throw ex;
		}

		if (resultList.size() > 0) {
			// The title is set on the first table only.
			resultList.getFirst().setTitle(JeusMessage_JMSCommands.Client_2001);
		}
		result.setData(resultList);

		return result;
	}

	public String[] getAliases() {
		return new String[] { "jmsclient", "jmsentry"};
	}

	public String getName() {
		return "list-jms-clients";
	}
}
