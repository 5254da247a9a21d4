/*
 * Imports messages from a file into one named destination. run reads the whole file with
 * JEUSJMSMessageJAXBImporter before any destination is queried and returns early if the file holds
 * no messages. It then walks the server connections and hands the importer to the first server
 * whose destination MBean accepts it. A server lacking the destination is skipped, and one that
 * throws ResourceAllocationException is passed over for the next. The first successful import ends
 * the command with the imported and total counts.
 */
package jeus.tool.console.command.jms;

import java.io.IOException;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.ResourceAllocationException;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.xml.bind.JAXBException;

import jeus.jms.common.util.JEUSJMSMessageJAXBImporter;
import jeus.jms.server.mbean.JMSDestinationResourceMBean;
import jeus.jms.server.mbean.JMSQueueDestinationResourceMBean;
import jeus.jms.server.mbean.JMSTopicDestinationResourceMBean;
import jeus.management.JMXUtility;
import jeus.tool.console.executor.CommandException;
import jeus.tool.console.executor.ConsoleContext;
import jeus.tool.console.message.JeusMessage_JMSCommands;
import jeus.tool.console.model.Result;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

public class JMSImportMessageCommand extends JMSAbstractServerCommand {
    private static final String DEST_NAME = "dest";
    private static final String PATH = "path";
    private static final String OVERWRITE = "overwrite";

    @Override
    public Options getOptions() {
        Options options = getClusterOptions();

        Option dest = new Option(DEST_NAME, true, getMessage(JeusMessage_JMSCommands.ImportMessage_19001));
        dest.setArgName(getMessage(JeusMessage_JMSCommands.Dest_1018));
        dest.setRequired(true);
        options.addOption(dest);

        Option path = new Option(PATH, true, getMessage(JeusMessage_JMSCommands.ImportMessage_19002));
        path.setArgName(getMessage(JeusMessage_JMSCommands.ImportMessage_19003));
        path.setRequired(true);
        options.addOption(path);

        // Optional flag with no argument; its presence is passed straight to importMessage.
        Option overwrite = new Option(OVERWRITE, false, getMessage(JeusMessage_JMSCommands.ImportMessage_19007));
        options.addOption(overwrite);

        return options;
    }

    @Override
    public String getSecurity() {
        return getName();
    }

    @Override
    public Result run(CommandLine cli, ConsoleContext context) throws CommandException {
        Result result = new Result();
        int importedMessageCount;
        int messageCount;

        boolean clustered = isClustered(cli);
        String target = getTargetName(cli);
        String dest = cli.getOptionValue(DEST_NAME);
        String path = cli.getOptionValue(PATH);
        boolean overwrite = cli.hasOption(OVERWRITE);

        try {
            Map<String, MBeanServerConnection> mBeanServerConnectionMap = getMBeanServerConnections(clustered, target);
            JEUSJMSMessageJAXBImporter importer = new JEUSJMSMessageJAXBImporter(path);
            // Parsing happens once, up front, so a malformed or empty file is reported without any
            // destination being queried.
            importer.readImportingMessages();
            messageCount = importer.size();

            if (messageCount == 0) {
                result.setMessage(JeusMessage_JMSCommands.ImportMessage_19006);
                return result;
            }

            MBeanServerConnection mBeanServerConnection;
            ObjectName[] destNames;

            // As in the export command, the command fails only when every server lacks the
            // destination. Example: with 2 servers, the first miss makes the count 1 and the loop
            // continues, while a second miss reaches 2 and throws.
            int targetNotFoundCount = 0;

            for (String server : mBeanServerConnectionMap.keySet()) {
                mBeanServerConnection = mBeanServerConnectionMap.get(server);
                destNames = JMXUtility.queryMBean(mBeanServerConnection, server, null, "JMSDestinationResource", dest, null, null);
                if (destNames.length < 1) {
                    targetNotFoundCount++;
                    if (targetNotFoundCount >= mBeanServerConnectionMap.size()) {
                        throw new CommandException(JeusMessage_JMSCommands.Dest_1019, new Object[]{dest});
                    }
                    continue;
                }
                // Only ResourceAllocationException is caught per server; any other JMSException
                // falls to the outer catch and aborts the command.
                try {
                    JMSDestinationResourceMBean mbean = (JMSDestinationResourceMBean) newProxyInstance(mBeanServerConnection, destNames[0],
                            JMSQueueDestinationResourceMBean.class, JMSTopicDestinationResourceMBean.class);
                    // The returned count can be lower than messageCount, and both are reported,
                    // e.g. 8 of 10 imported.
                    importedMessageCount = mbean.importMessage(importer, overwrite);
                    result.setMessage(JeusMessage_JMSCommands.ImportMessage_19004, new Object[]{importedMessageCount, messageCount});
                    // Returning on the first success means the messages go into one server's
                    // destination only, not into every server that has it.
                    return result;
                } catch (ResourceAllocationException ignored) {
                    // try the next server
                }

            }
        } catch (JMSException | IOException | JAXBException e) {
            throw new CommandException(JeusMessage_JMSCommands.Common_27, new Object[]{e});
        }
        // Reached when every server that had the destination threw ResourceAllocationException, or
        // when the connection map was empty and the loop never ran.
        throw new CommandException(JeusMessage_JMSCommands.ImportMessage_19008, new Object[]{dest});
    }

    @Override
    public String[] getAliases() {
        return new String[]{"immsg"};
    }

    @Override
    public String getName() {
        return "import-jms-messages";
    }

    @Override
    public int getDescriptionMsgNumber() {
        return JeusMessage_JMSCommands.ImportMessage_19005;
    }
}
