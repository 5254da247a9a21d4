/*
 * Lists the durable subscriptions found on one server or across a cluster as a single table. run
 * gets a map of server names to MBean connections and queries each connection for
 * JMSDurableSubscriptionResource MBeans. It proxies each one and copies its name, client ID,
 * shared flag, selector and remaining message count into a DurableEntry. Entries from every server
 * are pooled, sorted by durable name and then client ID, and written as rows. An empty result
 * yields a message instead of a table, and an IOException becomes a CommandException.
 */
package jeus.tool.console.command.jms;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

import jeus.jms.server.mbean.JMSDurableSubscriptionResourceMBean;
import jeus.management.ClientSideJMXUtility;
import jeus.management.JMXUtility;
import jeus.tool.console.executor.CommandException;
import jeus.tool.console.executor.ConsoleContext;
import jeus.tool.console.message.JeusMessage_JMSCommands;
import jeus.tool.console.model.Result;
import jeus.tool.console.model.TabularData;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;

public class JMSDurableCommand extends JMSAbstractServerCommand {
    @Override
    public Options getOptions() {
        return getClusterOptions();
    }

    @Override
    public String getSecurity() {
        return getName();
    }

    @Override
    public Result run(CommandLine cli, ConsoleContext context) throws CommandException {
        Result result = new Result();
        LinkedList<TabularData> tables = new LinkedList<>();

        // The cluster flag and target name together pick which servers appear in the connection
        // map below.
        boolean clustered = isClustered(cli);
        String target = getTargetName(cli);

        try {
            Map<String, MBeanServerConnection> mBeanServerConnectionMap = getMBeanServerConnections(clustered, target);
            // Entries from every server share one list, so the sort below orders them globally
            // rather than server by server.
            List<DurableEntry> durableEntries = new LinkedList<>();
            TabularData table = new TabularData();
            for (String server : mBeanServerConnectionMap.keySet()) {
                MBeanServerConnection mBeanServerConnection = mBeanServerConnectionMap.get(server);
                ObjectName[] objectNames = JMXUtility.queryMBean(mBeanServerConnection, server, null, "JMSDurableSubscriptionResource", null, null, null);
                // The header order here must match the Object[] built for each row below: name,
                // client ID, shared, selector, remaining count. If the map is empty this is never
                // set, but the table then has no rows and only the message path is taken.
                table.setDisplayNames(new int[]{JeusMessage_JMSCommands.Durable_8003, JeusMessage_JMSCommands.Conf_3005, JeusMessage_JMSCommands.Durable_8004,
                        JeusMessage_JMSCommands.Durable_8005, JeusMessage_JMSCommands.Common_8});
                for (ObjectName objectName : objectNames) {
                    JMSDurableSubscriptionResourceMBean durableMbean = ClientSideJMXUtility.getProxy(
                            mBeanServerConnection,
                            objectName, JMSDurableSubscriptionResourceMBean.class, false);
                    // The proxy getters are each read once here, so sorting and row building work
                    // on local copies.
                    durableEntries.add(new DurableEntry(durableMbean.getDurableName(), durableMbean.getClientID(), durableMbean.getShared(),
                            durableMbean.getSelector(), durableMbean.getRemainingMessages()));
                }

            }

            // Sorting uses DurableEntry.compareTo: durable name first, client ID only to break
            // ties.
            Collections.sort(durableEntries);
            for (DurableEntry entry : durableEntries) {
                table.addRow(new Object[]{entry.durableName, entry.clientID, entry.shared, entry.selector, entry.remainings});
            }
            // No rows means no server had any subscription, or the connection map was empty.
            if (table.getRows().isEmpty()) {
                result.setMessage(JeusMessage_JMSCommands.Durable_8008);
            } else {
                tables.add(table);
                if (tables.size() > 0) {
                    tables.getFirst().setTitle(JeusMessage_JMSCommands.Durable_8006);
                }
                result.setData(tables);
            }
            return result;
        } catch (IOException e) {
            // The IOException is passed as the message argument so its text reaches the user.
            throw new CommandException(JeusMessage_JMSCommands.Common_27, new Object[]{e});
        }
    }

    @Override
    public String[] getAliases() {
        return new String[]{"durable", "dur"};
    }

    @Override
    public String getName() {
        return "list-jms-durable-subscriptions";
    }

    @Override
    public int getDescriptionMsgNumber() {
        return JeusMessage_JMSCommands.Durable_8007;
    }

    /**
     * Immutable snapshot of one subscription's attributes taken from its MBean proxy; it exists
     * only to be sorted and turned into a row.
     */
    private static class DurableEntry implements Comparable<DurableEntry> {
        private final String durableName;
        private final String clientID;
        private final String selector;
        private final boolean shared;
        private final int remainings;

        /**
         * The parameter order puts shared before selector, unlike the field declarations; the call
         * in run follows this constructor order.
         */
        private DurableEntry(String durableName, String clientID, boolean shared, String selector, int remainings) {
            this.durableName = durableName;
            this.clientID = clientID;
            this.shared = shared;
            this.selector = selector;
            this.remainings = remainings;
        }

        @Override
        public int compareTo(DurableEntry o) {
            // Example: ("orders", "b") against ("orders", "a") has equal names, so client IDs
            // decide and "a" sorts first; ("alpha", "z") against ("beta", "a") is decided by name
            // alone.
            return durableName.equals(o.durableName) ? clientID.compareTo(o.clientID) : durableName.compareTo(o.durableName);
        }
    }
}
