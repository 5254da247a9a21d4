/*
 * Exports JMS messages from either a queue destination or a durable subscription into one file.
 * getOptions requires exactly one source (dest or durable), a path, and exactly one of a message
 * ID list or the all flag. run queries each server connection for the named resource, skips
 * servers that lack it, and appends each found resource's exported messages to one
 * JEUSJMSMessageJAXBExporter. The file is written once, after every server is visited, and only if
 * at least one message was collected. The command fails if no server has the resource, or if dest
 * names a topic.
 */
package jeus.tool.console.command.jms;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.jms.JMSException;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.xml.bind.JAXBException;

import jeus.jms.common.util.JEUSJMSMessageJAXBExporter;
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

public class JMSExportMessageCommand extends JMSAbstractServerCommand {
    /**
     * These option names are used both to build the Options and to read values back in run.
     */
    private static final String DEST_NAME = "dest";
    private static final String DURABLE_NAME = "durable";
    private static final String PATH = "path";
    private static final String ID = "id";
    private static final String ALL = "all";

    @Override
    public Options getOptions() {
        Options options = getClusterOptions();

        // A required OptionGroup makes -dest and -durable mutually exclusive while demanding one
        // of them.
        OptionGroup src = new OptionGroup();
        Option dest = new Option(DEST_NAME, true, getMessage(JeusMessage_JMSCommands.ExportMessage_18001));
        dest.setArgName(getMessage(JeusMessage_JMSCommands.Dest_1018));
        src.addOption(dest);
        Option durable = new Option(DURABLE_NAME, true, getMessage(JeusMessage_JMSCommands.ExportMessage_18002));
        durable.setArgName(getMessage(JeusMessage_JMSCommands.Durable_8002));
        src.addOption(durable);
        src.setRequired(true);
        options.addOptionGroup(src);

        // The path is required in every mode, even though the file is written only when messages
        // are found.
        Option path = new Option(PATH, true, getMessage(JeusMessage_JMSCommands.ExportMessage_18004));
        path.setArgName(getMessage(JeusMessage_JMSCommands.ExportMessage_18005));
        path.setRequired(true);
        options.addOption(path);

        // Second required group: either a list of message IDs or the all flag, never both.
        OptionGroup message = new OptionGroup();
        Option id = new Option(ID, true, getMessage(JeusMessage_JMSCommands.ExportMessage_18003));
        id.setArgName(getMessage(JeusMessage_JMSCommands.RemoveMessage_12006));
        id.setRequired(true);
        message.addOption(id);
        Option all = new Option(ALL, false, getMessage(JeusMessage_JMSCommands.ExportMessage_18009));
        all.setRequired(true);
        message.addOption(all);
        message.setRequired(true);
        options.addOptionGroup(message);

        return options;
    }

    @Override
    public String getSecurity() {
        return getName();
    }

    @Override
    public Result run(CommandLine cli, ConsoleContext context) throws CommandException {
        Result result = new Result();

        boolean clustered = isClustered(cli);
        String target = getTargetName(cli);

        // Without -dest, the required source group guarantees -durable was given, so src is never
        // left unset.
        boolean isQueue = cli.hasOption(DEST_NAME);
        String src;
        if (isQueue) {
            src = cli.getOptionValue(DEST_NAME);
        } else {
            src = cli.getOptionValue(DURABLE_NAME);
        }
        String path = cli.getOptionValue(PATH);
        boolean all = cli.hasOption(ALL);

        List<String> messageID = null;
        // IDs are parsed and checked before any server is contacted, so an ID argument that yields
        // no entries fails fast.
        if (!all) {
            messageID = StringUtil.toList(cli.getOptionValue(ID));
            if (messageID.size() == 0) {
                throw new CommandException(JeusMessage_JMSCommands.ExportMessage_18008);
            }
        }

        try {
            Map<String, MBeanServerConnection> mBeanServerConnectionMap = getMBeanServerConnections(clustered, target);
            JEUSJMSMessageJAXBExporter exporter = new JEUSJMSMessageJAXBExporter();

            MBeanServerConnection mBeanServerConnection;
            ObjectName[] destNames;

            // Counts servers lacking the resource; the command fails only when the count reaches
            // the map size. Example: with 3 servers and the resource only on the third, the count
            // stops at 2 and no exception is thrown. With an empty map the loop never runs and the
            // command ends with the no-messages message.
            int targetNotFoundCount = 0;

            if (isQueue) {
                for (String server : mBeanServerConnectionMap.keySet()) {
                    mBeanServerConnection = mBeanServerConnectionMap.get(server);
                    // Only the first matching ObjectName per server is used.
                    destNames = JMXUtility.queryMBean(mBeanServerConnection, server, null, "JMSDestinationResource", src, null, null);
                    if (destNames.length < 1) {
                        targetNotFoundCount++;
                        if (targetNotFoundCount >= mBeanServerConnectionMap.size()) {
                            throw new CommandException(JeusMessage_JMSCommands.Dest_1019, new Object[]{src});
                        }
                        continue;
                    }

                    // The proxy is given both the queue and the topic interfaces, and the cast to
                    // the queue type below is guarded by isQueue.
                    JMSDestinationResourceMBean mbean = (JMSDestinationResourceMBean) newProxyInstance(mBeanServerConnection, destNames[0],
                            JMSQueueDestinationResourceMBean.class, JMSTopicDestinationResourceMBean.class);

                    if (mbean.isQueue()) {
                        JMSQueueDestinationResourceMBean qMbean = (JMSQueueDestinationResourceMBean) mbean;
                        if (all) {
                            exporter.append(qMbean.exportAllMessages());
                        } else {
                            exporter.append(qMbean.exportMessages(messageID));
                        }
                    } else {
                        // A topic name given to -dest aborts the whole export, even after earlier
                        // servers appended messages. Nothing is written, because the file is only
                        // written later.
                        throw new CommandException(JeusMessage_JMSCommands.ViewMessage_15014);
                    }
                }

            } else {
                for (String server : mBeanServerConnectionMap.keySet()) {
                    mBeanServerConnection = mBeanServerConnectionMap.get(server);
                    ObjectName[] objectNames = JMXUtility.queryMBean(mBeanServerConnection, server, null,
                            "JMSDurableSubscriptionResource", src, null, null);
                    if (objectNames.length < 1) {
                        targetNotFoundCount++;
                        if (targetNotFoundCount >= mBeanServerConnectionMap.size()) {
                            throw new CommandException(JeusMessage_JMSCommands.RemoveMessage_12008, new Object[]{src});
                        }
                        continue;
                    }
                    // A durable subscription needs no queue or topic check and is proxied directly
                    // with its own interface.
                    JMSDurableSubscriptionResourceMBean durableMbean = ClientSideJMXUtility.getProxy(mBeanServerConnection,
                            objectNames[0], JMSDurableSubscriptionResourceMBean.class, false);
                    if (all) {
                        exporter.append(durableMbean.exportAllMessages());
                    } else {
                        exporter.append(durableMbean.exportMessages(messageID));
                    }
                }
            }

            // The count is what the exporter holds after appending from every server that had the
            // resource.
            int count = exporter.size();
            if (count == 0) {
                // The empty case reports differently for all (the source holds no messages) and
                // for explicit IDs (none of them matched).
                if (all) {
                    result.setMessage(JeusMessage_JMSCommands.Message_9009, new Object[]{src});
                } else {
                    result.setMessage(JeusMessage_JMSCommands.ViewMessage_15013, new Object[]{src});
                }
            } else {
                // This is the only place the file is written.
                exporter.writeExportingMessages(path);
                result.setMessage(JeusMessage_JMSCommands.ExportMessage_18006, new Object[]{count});
            }
        } catch (IOException | JMSException | JAXBException e) {
            // IOException, JMSException and JAXBException are all wrapped the same way, with the
            // cause as the message argument.
            throw new CommandException(JeusMessage_JMSCommands.Common_27, new Object[]{e});
        }

        return result;
    }

    @Override
    public String[] getAliases() {
        return new String[]{"exmsg"};
    }

    @Override
    public String getName() {
        return "export-jms-messages";
    }

    @Override
    public int getDescriptionMsgNumber() {
        return JeusMessage_JMSCommands.ExportMessage_18007;
    }
}
