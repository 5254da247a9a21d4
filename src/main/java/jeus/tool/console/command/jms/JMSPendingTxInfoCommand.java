/*
 * Lists the pending XA transactions on a JMS server as tables. run fetches the pending participant
 * infos from the target's JMS resource MBean and builds one TabularData per participant, headed by
 * its id. Each table has one row per XA object, giving its kind, message id and destination name.
 * Only participants with at least one object get a table, and the first table in the list carries
 * the section title. When the server reports no pending participants at all, a "none pending"
 * message is set instead.
 */
package jeus.tool.console.command.jms;

import java.util.LinkedList;

import jeus.jms.server.mbean.JMSResourceMBean;
import jeus.jms.server.xa.XAObjectInfo;
import jeus.jms.server.xa.XAParticipantInfo;
import jeus.jms.server.xa.XAProductionInfo;
import jeus.jms.server.xa.XAQueueConsumptionInfo;
import jeus.tool.console.executor.CommandException;
import jeus.tool.console.executor.ConsoleContext;
import jeus.tool.console.message.JeusMessage_JMSCommands;
import jeus.tool.console.model.Result;
import jeus.tool.console.model.TabularData;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;

public class JMSPendingTxInfoCommand extends JMSAbstractServerCommand {
	
	@Override
	public Options getOptions() {
		return getServerOptions();
	}

	@Override
	public String getSecurity() {
		return getName();
	}

	@Override
    public Result run(CommandLine cmdLine, ConsoleContext consoleContext)
			throws CommandException {
		Result result = new Result();
		// Holds only tables that received rows; result.setData is called with this list after each
		// addition.
		LinkedList<TabularData> tableList = new LinkedList<TabularData>();
		String target = getTargetName(cmdLine);
		
		JMSResourceMBean mbean;
		try {
			mbean = getJMSResourceMBean(target);
		} catch (Exception e) {
			// Uses the same lookup-failure message as the commit command, 10005.
			throw new CommandException(JeusMessage_JMSCommands.CommitPendingTX_10005);
		}
		
		XAParticipantInfo[] infos = mbean.getPendingXAParticipantInfos();
		
		for (XAParticipantInfo info : infos) {
			TabularData table = new TabularData();

			table.setHeader(JeusMessage_JMSCommands.PendingTX_11001, new Object[] { info.getId() });
			table.setDisplayNames(new int[] {
					JeusMessage_JMSCommands.Common_5, JeusMessage_JMSCommands.Message_9004, JeusMessage_JMSCommands.PendingTX_11002 });
			
			XAObjectInfo[] objectInfos = info.getXAObjectInfos();
			for (XAObjectInfo objectInfo : objectInfos) {
				// getType turns the object's class into a label, so each row reads as kind,
				// message id, destination.
				table.addRow(new Object[] {getType(objectInfo), objectInfo.getMessageID(), objectInfo.getDestinationName() });
			}
			// A participant with zero XA objects produces no table and does not change the result
			// data.
			if (objectInfos.length > 0) {
				tableList.add(table);
				if (tableList.size() > 0) {
					tableList.getFirst().setTitle(JeusMessage_JMSCommands.PendingTX_11003);
				}
				result.setData(tableList);
			}
		}
		
		// Tests the participant count, not the table count: if participants exist but none has
		// objects, neither data nor this message is set.
		if (infos.length == 0) {
			result.setMessage(JeusMessage_JMSCommands.PendingTX_11008);
		}
		
		return result;
	}

    /**
     * Maps the object's class to a label message: XAProductionInfo gives 11004,
     * XAQueueConsumptionInfo gives 11005, and any other kind, including null because instanceof is
     * false for it, gives 11006.
     */
    private String getType(XAObjectInfo objectInfo) {
        int msgNum;
		if (objectInfo instanceof XAProductionInfo) {
            msgNum = JeusMessage_JMSCommands.PendingTX_11004;
		}
		else if (objectInfo instanceof XAQueueConsumptionInfo) {
            msgNum = JeusMessage_JMSCommands.PendingTX_11005;
		}
		else {
            msgNum = JeusMessage_JMSCommands.PendingTX_11006;
		}
        return getMessage(msgNum);
	}

	@Override
	public String[] getAliases() {
		return new String[] { "jmspt", "pt" };
	}

	@Override
	public String getName() {
		return "list-jms-pending-transactions";
	}

	@Override
	public int getDescriptionMsgNumber() {
		return JeusMessage_JMSCommands.PendingTX_11007;
	}
	
}
