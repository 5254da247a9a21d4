/*
 * Lists the JMS connection factory resources of one server through JMX, or shows one factory in
 * detail when the name option is given. run opens an MBean server connection to the target server
 * and picks the mode from that option. Detail mode looks up the single matching factory MBean and
 * builds a label/value property table plus a table of its addresses. List mode reads the factory
 * names from the server's JMS resource MBean and builds one row per factory. Only the first table
 * gets a title, and remote IOExceptions are rethrown as CommandException.
 */
package jeus.tool.console.command.jms;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

import jeus.jms.common.JMSServiceChannelAddress;
import jeus.jms.server.mbean.JMSConnectionFactoryResourceMBean;
import jeus.management.ClientSideJMXUtility;
import jeus.management.JMXUtility;
import jeus.tool.console.executor.CommandException;
import jeus.tool.console.executor.ConsoleContext;
import jeus.tool.console.message.JeusMessage_JMSCommands;
import jeus.tool.console.model.Result;
import jeus.tool.console.model.TabularData;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

/**
 * It implements list-jms-connection-factories(jmscf) command.
 */
public class JMSConfCommand extends JMSAbstractServerCommand {

    /* (non-Javadoc)
     * @see jeus.tool.console.command.jms.JMSAbstractServerCommand#getOptions()
     */
    @Override
    public Options getOptions() {
        // Starts from the shared server options and adds only the name option, whose presence
        // later switches run into detail mode.
        Options options = getServerOptions();

        // The short form is the first letter of CF_NAME, so both -n and --name are accepted, each
        // taking a factory name as argument.
        Option optCF = new Option(CF_NAME_SHORT, CF_NAME, true, getMessage(JeusMessage_JMSCommands.Conf_3001));
        optCF.setArgName(getMessage(JeusMessage_JMSCommands.Conf_3002));
        options.addOption(optCF);

        return options;
    }

    /* (non-Javadoc)
     * @see jeus.tool.console.executor.Command#getSecurity()
     */
    @Override
    public String getSecurity() {
        // The permission key is the command name itself, so access is checked against
        // "list-jms-connection-factories".
        return getName();
    }

    /* (non-Javadoc)
     * @see jeus.tool.console.executor.Command#run(org.apache.commons.cli.CommandLine, jeus.tool.console.executor.ConsoleContext)
     */
    @Override
    public Result run(CommandLine cli, ConsoleContext context)
            throws CommandException {
        Result result = new Result();

        LinkedList<TabularData> tables = new LinkedList<TabularData>(); // It may have two tables for detail information.

        String server = getTargetName(cli);

        MBeanServerConnection mBeanServerConnection;
        try {
            // Any failure while connecting, not just an IOException, is wrapped as Common_27 with
            // the cause as its argument.
            mBeanServerConnection = getMBeanServerConnection(server);
        } catch (Exception e) {
            throw new CommandException(JeusMessage_JMSCommands.Common_27, new Object[] { e });
        }

        // Shows detail information.
        boolean detail = cli.hasOption(CF_NAME);

        try {
            if (detail) {
                String name = cli.getOptionValue(CF_NAME);

                // Looks up MBeans of type "JMSConnectionFactoryResource" with the given name on
                // this server, leaving the other criteria null.
                ObjectName[] objectNames = JMXUtility.queryMBean(mBeanServerConnection, server, null, //
                        "JMSConnectionFactoryResource", name, //
                        null, null);
                // Both a null and an empty result mean no such factory; the name is passed to
                // Conf_3003 for the error text.
                if (objectNames == null || objectNames.length == 0)
                    throw new CommandException(JeusMessage_JMSCommands.Conf_3003, new Object[] { name });
                // Only checked when assertions are enabled; otherwise, if several match, the first
                // one is used.
                assert (objectNames.length == 1);

                JMSConnectionFactoryResourceMBean connectionFactoryResourceMBean = ClientSideJMXUtility.getProxy(//
                        mBeanServerConnection, objectNames[0], JMSConnectionFactoryResourceMBean.class, false);

                TabularData tableData = new TabularData();
                tableData.setDisplayNames(new int[] { JeusMessage_JMSCommands.Common_1, JeusMessage_JMSCommands.Common_2 });
                // Each row pairs a label with its value, so column printing is switched off for
                // this table.
                tableData.setPrintColumn(false);

                // Labels are message texts, while each value is a separate remote read on the
                // proxy, any of which may throw IOException.
                tableData.addRow(new Object[] { getMessage(JeusMessage_JMSCommands.Conf_3004), connectionFactoryResourceMBean.getFactoryName() });
                tableData.addRow(new Object[] { getMessage(JeusMessage_JMSCommands.Common_4), connectionFactoryResourceMBean.getExportName() });
                tableData.addRow(new Object[] { getMessage(JeusMessage_JMSCommands.Common_5), connectionFactoryResourceMBean.getFactoryType() });
                tableData.addRow(new Object[] { getMessage(JeusMessage_JMSCommands.Conf_3005), connectionFactoryResourceMBean.getClientID() });
                tableData.addRow(new Object[] { getMessage(JeusMessage_JMSCommands.Conf_3006), connectionFactoryResourceMBean.getMaxSessionThread() });
                tableData.addRow(new Object[] { getMessage(JeusMessage_JMSCommands.Conf_3007), connectionFactoryResourceMBean.isCluster() });
                tableData.addRow(new Object[] { getMessage(JeusMessage_JMSCommands.Conf_3008), connectionFactoryResourceMBean.getServerSelectionPolicyType() });

                TabularData addressTabularData = new TabularData();
                addressTabularData.setDisplayNames(new int[] { JeusMessage_JMSCommands.Conf_3009 });

                // One row per service channel address, shown through its toString; with no
                // addresses this table has headings only.
                for (JMSServiceChannelAddress address : connectionFactoryResourceMBean.getAddresses()) {
                    addressTabularData.addRow(new Object[] { address.toString() });
                }

                // The header is the name as typed on the command line, not the factory name read
                // back from the MBean.
                tableData.setHeader(name);
                // The property table goes first so that the title step below picks it through
                // getFirst.
                tables.add(tableData);
                tables.add(addressTabularData);
            } else {
                List<ObjectName> connectionFactoryNames = getJMSResourceMBean(server).getJMSConnectionFactoryResourceNames();

                TabularData tableData = new TabularData();
                tableData.setDisplayNames(new int[] { JeusMessage_JMSCommands.Conf_3004, JeusMessage_JMSCommands.Common_4,
                        JeusMessage_JMSCommands.Common_5 });

                // Each name gets its own proxy, and each row costs three remote reads.
                for (ObjectName objectName : connectionFactoryNames) {
                    JMSConnectionFactoryResourceMBean factoryResourceMBean = ClientSideJMXUtility.getProxy(//
                            mBeanServerConnection, objectName, JMSConnectionFactoryResourceMBean.class, false);

                    tableData.addRow(new Object[] { factoryResourceMBean.getFactoryName(), //
                            factoryResourceMBean.getExportName(), factoryResourceMBean.getFactoryType() });
                }

                // With no factories, no table is added, so the title step is skipped and only
                // Conf_3014 is reported.
                if (connectionFactoryNames.size() == 0) {
                    result.setMessage(JeusMessage_JMSCommands.Conf_3014);
                } else {
                    tables.add(tableData);
                }
            }

            if (tables.size() > 0) {
                // Conf_3011 titles the detail view and Conf_3012 the list view; the address table
                // stays untitled.
                tables.getFirst().setTitle(detail ? JeusMessage_JMSCommands.Conf_3011 : JeusMessage_JMSCommands.Conf_3012);
            }
            result.setData(tables);

            return result;

        } catch (IOException e) {
            // A CommandException raised inside the try, such as Conf_3003, is not an IOException
            // and passes through unchanged.
            throw new CommandException(JeusMessage_JMSCommands.Common_27, new Object[] { e });
        }
    }

    /* (non-Javadoc)
     * @see jeus.tool.console.executor.Command#getAliases()
     */
    @Override
    public String[] getAliases() {
        return new String[]{"jmscf", "jmsconf"};
    }

    /* (non-Javadoc)
     * @see jeus.tool.console.executor.Command#getName()
     */
    @Override
    public String getName() {
        return "list-jms-connection-factories";
    }

    /* (non-Javadoc)
     * @see jeus.tool.console.executor.Command#getDescriptionMsgNumber()
     */
    @Override
    public int getDescriptionMsgNumber() {
        return JeusMessage_JMSCommands.Conf_3013;
    }

    private static final String CF_NAME = "name";
    /**
     * Evaluates to "n".
     */
    private static final String CF_NAME_SHORT = CF_NAME.substring(0, 1);
}
