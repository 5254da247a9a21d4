/*
 * Commits one pending XA transaction on a JMS server, chosen by id, from the console. getOptions
 * adds a required id option to the server options. run parses the id as a long, looks up the
 * target's JMS resource MBean, checks that the id is among the MBean's pending participant infos,
 * and then asks the MBean to commit it. Each failing step is turned into a CommandException with
 * its own message number.
 */
package jeus.tool.console.command.jms;

import javax.transaction.xa.XAException;

import jeus.jms.server.mbean.JMSResourceMBean;
import jeus.jms.server.xa.XAParticipantInfo;
import jeus.tool.console.executor.CommandException;
import jeus.tool.console.executor.ConsoleContext;
import jeus.tool.console.message.JeusMessage_JMSCommands;
import jeus.tool.console.model.Result;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

public class JMSPendingTxCommitCommand extends JMSAbstractServerCommand {

	/**
	 * Option key for the transaction id; getOptions registers it and run reads it back with
	 * getOptionValue, so both must use this same constant.
	 */
	private static final String TX_ID = "id";

	@Override
    public Options getOptions() {
		Options options = getServerOptions();
		
		Option id = new Option(TX_ID, true, getMessage(JeusMessage_JMSCommands.CommitPendingTX_10001));
		id.setArgName(getMessage(JeusMessage_JMSCommands.CommitPendingTX_10002));
		id.setRequired(true);
		options.addOption(id);
		
		return options;
	}

	@Override
	public String getSecurity() {
		return getName();
	}

	@Override
    public Result run(CommandLine cmdLine, ConsoleContext consoleContext)
			throws CommandException {
		Result result = new Result();
		String target = getTargetName(cmdLine);

		long txId;
		try {
			// Long.valueOf rejects text that is not a decimal long, such as "12a" or a value past
			// Long.MAX_VALUE, by throwing NumberFormatException, which is reported as message
			// 10004.
			txId = Long.valueOf(cmdLine.getOptionValue(TX_ID));
		} catch (NumberFormatException e) {
			throw new CommandException(JeusMessage_JMSCommands.CommitPendingTX_10004);
		}
		
		JMSResourceMBean mbean;
		try {
			mbean = getJMSResourceMBean(target);
		} catch (Exception e) {
			// Any failure to obtain the MBean, whatever its type, is reduced to message 10005, and
			// the original exception is not passed on.
			throw new CommandException(JeusMessage_JMSCommands.CommitPendingTX_10005);
		}
		
		// Scans every pending participant for a matching id; an id missing from the list fails
		// with message 10006 before commit is tried.
		XAParticipantInfo[] infos = mbean.getPendingXAParticipantInfos();
		boolean exist = false;
		for (XAParticipantInfo info: infos) {
			if (info.getId() == txId) {
				exist = true;
			}
		}
		if (!exist) {
            throw new CommandException(JeusMessage_JMSCommands.CommitPendingTX_10006, new Object[]{txId});
		}
		
		try {
			mbean.commit(txId);
		} catch (XAException e) {
			// Failures of the commit itself are wrapped with the XAException as the message
			// argument.
			throw new CommandException(JeusMessage_JMSCommands.Common_27, new Object[]{e});
		}
		
		result.setMessage(JeusMessage_JMSCommands.Common_13);
		return result;
		
	}

	@Override
	public String[] getAliases() {
		return new String[] { "jmsptcommit", "ptcommit" };
	}

	@Override
	public String getName() {
		return "commit-jms-pending-transaction";
	}

	@Override
	public int getDescriptionMsgNumber() {
		return JeusMessage_JMSCommands.CommitPendingTX_10003;
	}
	
}
