/*
 * Deletes JMS messages from a queue destination or from a durable subscription, on one server or
 * on every server of a cluster, either for a list of message IDs or all at once. getOptions builds
 * two required option groups: dest or durable, and id or all. run reads these choices, then visits
 * each server connection, looks up the named MBean there and adds up the counts that the remove
 * calls return. Servers without that destination or subscription are skipped unless none of them
 * has it. The final message compares the requested and removed counts when IDs were given.
 */
package jeus.tool.console.command.jms;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.jms.JMSException;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

import jeus.jms.server.mbean.JMSDestinationResourceMBean;
import jeus.jms.server.mbean.JMSDurableSubscriptionResourceMBean;
import jeus.jms.server.mbean.JMSQueueDestinationResourceMBean;
import jeus.jms.server.mbean.JMSTopicDestinationResourceMBean;
import jeus.management.ClientSideJMXUtility;
import jeus.management.JMXUtility;
import jeus.tool.console.executor.CommandException;
import jeus.tool.console.executor.ConsoleContext;
import jeus.tool.console.message.JeusMessage_JMSCommands;
import jeus.tool.console.model.Result;
import jeus.util.StringUtil;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;

/**
 * It implements delete-jms-messages(deletemsg) command.
 */
public class JMSDeleteMessageCommand extends JMSAbstractServerCommand {

    /* (non-Javadoc)
     * @see jeus.tool.console.command.jms.JMSAbstractServerCommand#getOptions()
     */
    @Override
    public Options getOptions() {
        // Cluster options are the base, so the command can act on a single server or on a whole
        // cluster.
        Options options = getClusterOptions();
        // Options in one group exclude each other; with the group marked required below, exactly
        // one of dest or durable must be given.
        OptionGroup destGroup = new OptionGroup();
        Option optDest = new Option(DEST_NAME, true, getMessage(JeusMessage_JMSCommands.RemoveMessage_12001));
        optDest.setArgName(getMessage(JeusMessage_JMSCommands.Dest_1018));
        optDest.setRequired(true);
        destGroup.addOption(optDest);

        Option optDurable = new Option(DURABLE_NAME, true, getMessage(JeusMessage_JMSCommands.RemoveMessage_12007));
        optDurable.setArgName(getMessage(JeusMessage_JMSCommands.Durable_8002));
        optDurable.setRequired(true);
        destGroup.addOption(optDurable);

        destGroup.setRequired(true);
        options.addOptionGroup(destGroup);

        // A second group of the same kind: exactly one of id or all.
        OptionGroup messageGroup = new OptionGroup();
        Option optId = new Option(ID, true, getMessage(JeusMessage_JMSCommands.RemoveMessage_12002));
        optId.setArgName(getMessage(JeusMessage_JMSCommands.RemoveMessage_12006));
        optId.setRequired(true);
        messageGroup.addOption(optId);

        // all is a flag and takes no argument.
        Option optAll = new Option(ALL, false, getMessage(JeusMessage_JMSCommands.RemoveMessage_12003));
        optAll.setRequired(true);
        messageGroup.addOption(optAll);

        messageGroup.setRequired(true);
        options.addOptionGroup(messageGroup);

        return options;
    }

    /* (non-Javadoc)
     * @see jeus.tool.console.executor.Command#getSecurity()
     */
    @Override
    public String getSecurity() {
        return getName();
    }

    /* (non-Javadoc)
     * @see jeus.tool.console.executor.Command#run(org.apache.commons.cli.CommandLine, jeus.tool.console.executor.ConsoleContext)
     */
    @Override
    public Result run(CommandLine cli, ConsoleContext context)
            throws CommandException {

        Result result = new Result();
        boolean clustered = isClustered(cli);
        String target = getTargetName(cli);

        // Only one of dest and durable is read; the other keeps its empty default and is never
        // used.
        String dest = "";
        String durable = "";
        // The option group guarantees that durable is present whenever dest is absent.
        boolean isQueue = cli.hasOption(DEST_NAME);
        if (isQueue) {
            dest = cli.getOptionValue(DEST_NAME);
        } else {
            durable = cli.getOptionValue(DURABLE_NAME);
        }

        boolean all = cli.hasOption(ALL);

        // messageID stays null when all is set; that null later selects the remove-all calls.
        List<String> messageID = null;
        int messageCount = 0;
        if (!all) {
            // Turns the id option's value into a list; if the list is empty, ExportMessage_18008
            // is raised before any server is contacted.
            messageID = StringUtil.toList(cli.getOptionValue(ID));
            // messageCount is the requested total that the final message compares against the
            // removed total.
            messageCount += messageID.size();
            if (messageCount == 0)
                throw new CommandException(JeusMessage_JMSCommands.ExportMessage_18008);
        }

        int removedMessageCount = 0;
        int targetNotFoundCount = 0;
        try {
            Map<String, MBeanServerConnection> mBeanServerConnectionMap = getMBeanServerConnections(clustered, target);
            // The servers are visited in the map's key order, which the code does not fix.
            for (String server : mBeanServerConnectionMap.keySet()) {

                MBeanServerConnection mBeanServerConnection = mBeanServerConnectionMap.get(server);
                if (isQueue) {
                    ObjectName[] destNames = JMXUtility.queryMBean(mBeanServerConnection, //
                                server, null, "JMSDestinationResource", dest, null, null);

                    // targetNotFoundCount counts servers lacking the destination, and the error is
                    // raised only once it reaches the number of servers; with 3 servers of which 2
                    // lack it, the count stops at 2 and those 2 are just skipped.
                    if (destNames.length < 1) {
                        targetNotFoundCount++;
                        /*
                         * If the destinations for all targets do not exist, throws the exception.
                         */
                        if (targetNotFoundCount >= mBeanServerConnectionMap.size()) {
                            throw new CommandException(JeusMessage_JMSCommands.Dest_1019, new Object[]{dest});
                        } else {
                            continue;
                        }
                    }

                    // The proxy is built with both the queue and topic interfaces, so isQueue
                    // below decides which kind of destination was found.
                    JMSDestinationResourceMBean mbean = (JMSDestinationResourceMBean) newProxyInstance(//
                            mBeanServerConnection, destNames[0], JMSQueueDestinationResourceMBean.class, JMSTopicDestinationResourceMBean.class);

                    // A topic destination fails the whole command with RemoveMessage_12004;
                    // messages already removed on servers visited earlier stay removed.
                    if(mbean.isQueue()){
                        JMSQueueDestinationResourceMBean qMbean =(JMSQueueDestinationResourceMBean) mbean;
                        if(messageID != null){
                            // Every server gets the same ID list, and the per-server counts are
                            // summed, so an ID removed on two servers counts twice.
                            removedMessageCount += qMbean.removeMessages(messageID);
                        } else {
                            removedMessageCount += qMbean.removeAllMessages();
                        }
                    } else {
                        throw new CommandException(JeusMessage_JMSCommands.RemoveMessage_12004);
                    }
                } else {
                    // The durable subscription is looked up by type
                    // "JMSDurableSubscriptionResource" and name on this server.
                    ObjectName[] duralbeNames = JMXUtility.queryMBean(mBeanServerConnection, //
                            server, null, "JMSDurableSubscriptionResource", //
                            durable, null, null);

                    if (duralbeNames.length < 1) {
                        targetNotFoundCount++;
                        /*
                         * If the durables for all targets do not exist, throws the exception.
                         */
                        if (targetNotFoundCount >= mBeanServerConnectionMap.size()) {
                            throw new CommandException(JeusMessage_JMSCommands.RemoveMessage_12008, new Object[]{durable});
                        } else {
                            continue;
                        }
                    }

                    // The same skip-or-fail rule as for queues applies above; here the first
                    // matching subscription gets a proxy.
                    JMSDurableSubscriptionResourceMBean mbean = ClientSideJMXUtility.getProxy(//
                                        mBeanServerConnection, duralbeNames[0], //
                                        JMSDurableSubscriptionResourceMBean.class, false);

                    if(messageID != null) {
                        removedMessageCount += mbean.removeMessages(messageID);
                    } else {
                        removedMessageCount += mbean.removeAllMessage();
                    }
                }
            }
            // Reports the requested count, then how many of them were not removed; for example,
            // 5 requested and 3 removed gives 5 and 2. Removing all always reports plain success.
            if (!all && messageCount != removedMessageCount) {
                result.setMessage(JeusMessage_JMSCommands.RemoveMessage_12009,//
                        new Object[] { messageCount, (messageCount - removedMessageCount) });
            } else {
                result.setMessage(JeusMessage_JMSCommands.Common_13);
            }
            return result;
        } catch (IOException | JMSException e) {
            // Both remote IO failures and JMS failures from the remove calls become Common_27;
            // CommandExceptions raised inside the try pass through unchanged.
            throw new CommandException(JeusMessage_JMSCommands.Common_27, new Object[] { e });
        }
    }

    /* (non-Javadoc)
     * @see jeus.tool.console.executor.Command#getAliases()
     */
    @Override
    public String[] getAliases() {
        return new String[]{ "deletemsg", "deletemessage", "removemsg", "removemessage", "rmmsg" };
    }

    /* (non-Javadoc)
     * @see jeus.tool.console.executor.Command#getName()
     */
    @Override
    public String getName() {
        return "delete-jms-messages";
    }

    /* (non-Javadoc)
     * @see jeus.tool.console.executor.Command#getDescriptionMsgNumber()
     */
    @Override
    public int getDescriptionMsgNumber() {
        return JeusMessage_JMSCommands.RemoveMessage_12005;
    }

    /**
     * These are long option names only, with no short forms, so the options are given as -dest,
     * -durable, -id and -all.
     */
    private static final String DEST_NAME = "dest";
    private static final String DURABLE_NAME = "durable";
    private static final String ID = "id";
    private static final String ALL = "all";
}
