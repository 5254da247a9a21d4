/*
 * Implements the console command that lists JMS destinations through JMX, on one server or on
 * every server of a cluster, using the server-name-to-connection map from the parent class.
 * Without the name option, each server's destination MBeans are read and merged into one summary
 * row per destination name. With the name option, that single destination's statistics are summed
 * across servers, its global order and message group info are merged by key, and up to three
 * tables are returned. The first table gets a title naming the mode and target, and list mode adds
 * a footer to the last table.
 */
package jeus.tool.console.command.jms;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

import jeus.jms.server.mbean.GlobalOrderInfo;
import jeus.jms.server.mbean.JMSDestinationResourceMBean;
import jeus.jms.server.mbean.JMSQueueDestinationResourceMBean;
import jeus.jms.server.mbean.JMSTopicDestinationResourceMBean;
import jeus.jms.server.mbean.MessageGroupInfo;
import jeus.jms.server.mbean.stats.JMSDestinationStats;
import jeus.management.JMXUtility;
import jeus.tool.console.executor.CommandException;
import jeus.tool.console.executor.ConsoleContext;
import jeus.tool.console.message.JeusMessage_JMSCommands;
import jeus.tool.console.model.Result;
import jeus.tool.console.model.TabularData;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

public class JMSDestCommand extends JMSAbstractServerCommand {

    private static final String DEST_NAME = "name";
    /**
     * Takes the first character of the long option name, so the short form is "n".
     */
    private static final String DEST_NAME_SHORT = DEST_NAME.substring(0, 1);

    @Override
    public Options getOptions() {
        // Starts from the parent's cluster and target options and adds the name option, which
        // takes one argument.
        Options options = getClusterOptions();
        Option name = new Option(DEST_NAME_SHORT, DEST_NAME, true, getMessage(JeusMessage_JMSCommands.Dest_1017));
        name.setArgName(getMessage(JeusMessage_JMSCommands.Dest_1018));
        options.addOption(name);
        return options;
    }

    @Override
    public String getSecurity() {
        // The security key is the command name itself.
        return getName();
    }

    @Override
    public Result run(CommandLine cli, ConsoleContext context) throws CommandException {
        Result result = new Result();
        LinkedList<TabularData> tables = new LinkedList<TabularData>();

        // The global order and message group tables are built for both modes, but they are only
        // added to the output in detail mode and only when they hold rows.
        TabularData globalOrders = new TabularData();
        globalOrders.setHeader(JeusMessage_JMSCommands.Dest_1001);
        globalOrders.setDisplayNames(new int[]{JeusMessage_JMSCommands.Dest_1002, JeusMessage_JMSCommands.Dest_1003});

        TabularData messageGroups = new TabularData();
        messageGroups.setHeader(JeusMessage_JMSCommands.Dest_1004);
        messageGroups.setDisplayNames(new int[]{JeusMessage_JMSCommands.Dest_1005, JeusMessage_JMSCommands.Dest_1006, JeusMessage_JMSCommands.Dest_1007, JeusMessage_JMSCommands.Dest_1008});

        // Detail mode is chosen only by the presence of the name option; in list mode name is null
        // and is passed as the name argument of each MBean query.
        String name = cli.getOptionValue(DEST_NAME);
        boolean detail = cli.hasOption(DEST_NAME);
        boolean clustered = isClustered(cli);
        String target = getTargetName(cli);

        try {
            // Which servers appear in the map depends on the clustered flag and the target
            // resolved by the parent class.
            Map<String, MBeanServerConnection> mBeanServerConnectionMap = getMBeanServerConnections(clustered, target);

            if (detail) {
                // These counters are summed over every server that hosts the destination, so the
                // table shows cluster-wide totals.
                int currentRemaining = 0;
                int highMarkRemaining = 0;
                int consumers = 0, processed = 0, delivered = 0, expired = 0, pending = 0, dispatched = 0, moved = 0, removed = 0, poisoned = 0;
                long using = 0, highMark = 0;
                Map<String, Boolean> globalOrderModel = new HashMap<String, Boolean>();
                Map<String, Integer> msgrpSizeModel = new HashMap<String, Integer>();
                Map<String, Integer> msgrpCurrentModel = new HashMap<String, Integer>();
                Map<String, Long> msgrpExpireModel = new HashMap<String, Long>();

                // exportName is seeded with the requested name and replaced by the MBean value on
                // each server that has the destination.
                String exportName = name, dldName = null;
                boolean isQueue = false, isProduceSuspend = false, isConsumeSuspend = false;

                // Counts servers without the destination; the error is raised only once every
                // server in the map lacks it. For example, with three servers and the destination
                // on one, the count stops at 2 and no error is thrown.
                int targetNotFoundCount = 0;

                for (String server : mBeanServerConnectionMap.keySet()) {
                    MBeanServerConnection mBeanServerConnection = mBeanServerConnectionMap.get(server);

                    ObjectName[] destNames = JMXUtility.queryMBean(mBeanServerConnection, server, null, "JMSDestinationResource",
                            name, null, null);
                    if (destNames.length < 1) {
                        if (++targetNotFoundCount >= mBeanServerConnectionMap.size()) {
                            throw new CommandException(JeusMessage_JMSCommands.Dest_1019, new Object[]{name});
                        }
                        continue;
                    }

                    // Only the first matching ObjectName on each server is used, proxied with both
                    // the queue and topic interfaces.
                    JMSDestinationResourceMBean mbean = (JMSDestinationResourceMBean) newProxyInstance(mBeanServerConnection, destNames[0],
                            JMSQueueDestinationResourceMBean.class, JMSTopicDestinationResourceMBean.class);

                    // Export name, dead-letter name and the queue flag are overwritten on each
                    // server, so the values from the last server visited are shown.
                    exportName = mbean.getExportName();
                    dldName = mbean.getDeadLetterDestinationName();
                    isQueue = mbean.isQueue();

                    JMSDestinationStats stats = mbean.getstats();
                    // Remaining-message counts are only summed for queues; topics add 0.
                    currentRemaining += isQueue ? stats.getRemainingMessageCount().getCurrent() : 0;
                    highMarkRemaining += isQueue ? stats.getRemainingMessageCount().getHighWaterMark() : 0;
                    pending += stats.getPendingMessageCount().getCount();
                    dispatched += stats.getDispatchedMessageCount().getCount();
                    consumers += stats.getConsumerCount().getCurrent();
                    processed += stats.getMessageCount().getCount();
                    delivered += stats.getDeliveredMessageCount().getCount();
                    expired += stats.getExpiredMessageCount().getCount();
                    moved += stats.getMovedMessageCount().getCount();
                    removed += stats.getRemovedMessageCount().getCount();
                    poisoned += stats.getPoisonedMessageCount().getCount();

                    // Suspension flags are also last-server-wins rather than combined.
                    isProduceSuspend = mbean.isProductionSuspended();
                    isConsumeSuspend = mbean.isConsumptionSuspended();

                    // A global order key is shown as stacked if any server reports it stacked;
                    // once true, the merged value stays true.
                    for (GlobalOrderInfo goInfo : mbean.getGlobalOrderInfo()) {
                        Boolean stacked = globalOrderModel.get(goInfo.getGlobalOrderKey());
                        if (stacked == null)
                            stacked = false;
                        if (!stacked && goInfo.isStacked())
                            stacked = true;
                        globalOrderModel.put(goInfo.getGlobalOrderKey(), stacked);
                    }

                    for (MessageGroupInfo msgrpInfo : mbean.getMessageGroupInfo()) {
                        Integer size = msgrpSizeModel.get(msgrpInfo.getMessageGroupName());
                        // On the first sighting of a group, the size is seeded with this server's
                        // own size, so the max below compares it with itself.
                        if (size == null)
                            size = msgrpInfo.getSize();
                        // The shown size is the largest size reported by any server; -1 (unlimited)
                        // from any server is kept as the largest.
                        size = (size == -1 || msgrpInfo.getSize() == -1) ? -1 : Math.max(size, msgrpInfo.getSize());
                        msgrpSizeModel.put(msgrpInfo.getMessageGroupName(), size);

                        // The current message count of a group is summed over all servers.
                        Integer current = msgrpCurrentModel.get(msgrpInfo.getMessageGroupName());
                        if (current == null)
                            current = 0;
                        current += msgrpInfo.getCurrentCount();
                        msgrpCurrentModel.put(msgrpInfo.getMessageGroupName(), current);

                        // -1 means no expiration; the merged value is the earliest
                        // non-negative-one expiration across servers, and stays -1 only if every
                        // server reports -1. For example, reports of -1, 5000 and 3000 give -1,
                        // then 5000, then 3000.
                        Long expire = msgrpExpireModel.get(msgrpInfo.getMessageGroupName());
                        if (expire == null)
                            expire = -1L;
                        if (expire == -1L) {
                            expire = msgrpInfo.getExpirationTime();
                        } else if (msgrpInfo.getExpirationTime() != -1L) {
                            expire = Math.min(expire, msgrpInfo.getExpirationTime());
                        }
                        msgrpExpireModel.put(msgrpInfo.getMessageGroupName(), expire);
                    }

                    using += stats.getUsingBytes().getCurrent();
                    // Using-bytes current and high-water values are summed across servers and
                    // later shown divided by 1000.
                    highMark += stats.getUsingBytes().getHighWaterMark();
                }

                // The detail table is a two-column key/value list with column titles hidden and
                // the requested name as header.
                TabularData table = new TabularData();
                table.setDisplayNames(new int[]{JeusMessage_JMSCommands.Common_1, JeusMessage_JMSCommands.Common_2});
                table.setPrintColumn(false);
                table.setHeader(name);
                table.addRow(new Object[]{getMessage(JeusMessage_JMSCommands.Common_4), exportName});
                table.addRow(getMessages(new int[]{JeusMessage_JMSCommands.Common_5, isQueue ? JeusMessage_JMSCommands.Common_6 : JeusMessage_JMSCommands.Common_7}));
                table.addRow(new Object[]{getMessage(JeusMessage_JMSCommands.Common_26), dldName});

                table.addRow(new Object[]{getMessage(JeusMessage_JMSCommands.Dest_1009), consumers});
                table.addRow(new Object[]{getMessage(JeusMessage_JMSCommands.Dest_1010), processed});
                table.addRow(new Object[]{getMessage(JeusMessage_JMSCommands.Common_8), currentRemaining});
                table.addRow(new Object[]{getMessage(JeusMessage_JMSCommands.Common_28), highMarkRemaining});
                // Pending, dispatched, moved and removed counts apply only to queues; topics show
                // "-", using the queue flag from the last server.
                table.addRow(new Object[]{getMessage(JeusMessage_JMSCommands.Dest_1021), isQueue ? pending : "-"});
                table.addRow(new Object[]{getMessage(JeusMessage_JMSCommands.Dest_1022), isQueue ? dispatched : "-"});

                table.addRow(new Object[]{getMessage(JeusMessage_JMSCommands.Dest_1011), delivered});
                table.addRow(new Object[]{getMessage(JeusMessage_JMSCommands.Dest_1012), expired});
                table.addRow(new Object[]{getMessage(JeusMessage_JMSCommands.Dest_1025), isQueue ? moved : "-"});
                table.addRow(new Object[]{getMessage(JeusMessage_JMSCommands.Dest_1026), isQueue ? removed : "-"});
                table.addRow(new Object[]{getMessage(JeusMessage_JMSCommands.Dest_1027), poisoned});

                // The division is integer division on long values, so 2500 bytes displays as 2.
                table.addRow(new Object[]{getMessage(JeusMessage_JMSCommands.Common_10),
                        getMessage(JeusMessage_JMSCommands.Common_12, new Object[]{using / 1000})});
                table.addRow(new Object[]{getMessage(JeusMessage_JMSCommands.Common_11),
                        getMessage(JeusMessage_JMSCommands.Common_12, new Object[]{highMark / 1000})});

                table.addRow(new Object[]{getMessage(JeusMessage_JMSCommands.Dest_1023), isProduceSuspend});
                table.addRow(new Object[]{getMessage(JeusMessage_JMSCommands.Dest_1024), isConsumeSuspend});

                for (String globalOrderKey : globalOrderModel.keySet()) {
                    globalOrders.addRow(new Object[]{globalOrderKey, globalOrderModel.get(globalOrderKey)});
                }
                // All three message group maps receive the same keys, so iterating the
                // current-count map covers every group.
                for (String msgrpName : msgrpCurrentModel.keySet()) {
                    messageGroups.addRow(new Object[]{msgrpName,
                            msgrpSizeModel.get(msgrpName) == -1 ? getMessage(JeusMessage_JMSCommands.Common_9) : Integer.toString(msgrpSizeModel.get(msgrpName)),
                            Integer.toString(msgrpCurrentModel.get(msgrpName)),
                            msgrpExpireModel.get(msgrpName) == -1 ? getMessage(JeusMessage_JMSCommands.Common_9) : new Date(msgrpExpireModel.get(msgrpName)).toString()});
                }

                tables.add(table);
                // The secondary tables follow the detail table only when they have rows.
                if (globalOrders.getRows().size() > 0)
                    tables.add(globalOrders);
                if (messageGroups.getRows().size() > 0)
                    tables.add(messageGroups);
            } else {
                // List-mode maps are keyed by the MBean's destination name, so the same
                // destination on several servers collapses into one row.
                Map<String, Integer> remainingModel = new HashMap<String, Integer>();
                Map<String, String> exportModel = new HashMap<String, String>();
                Map<String, String> typeModel = new HashMap<String, String>();
                Map<String, String> dldModel = new HashMap<String, String>();
                Map<String, Boolean> productSuspendModel = new HashMap<String, Boolean>();
                Map<String, Boolean> consumeSuspendModel = new HashMap<String, Boolean>();

                TabularData table = new TabularData();
                for (String server : mBeanServerConnectionMap.keySet()) {
                    MBeanServerConnection mBeanServerConnection = mBeanServerConnectionMap.get(server);
                    ObjectName[] destNames = JMXUtility.queryMBean(mBeanServerConnection, server, null, "JMSDestinationResource",
                            name, null, null);

                    table.setDisplayNames(new int[]{JeusMessage_JMSCommands.Common_3, JeusMessage_JMSCommands.Common_4, JeusMessage_JMSCommands.Common_5,
                            JeusMessage_JMSCommands.Common_8, JeusMessage_JMSCommands.Common_26,
                            JeusMessage_JMSCommands.Dest_1023, JeusMessage_JMSCommands.Dest_1024});

                    // Unlike detail mode, a server with no destinations is not an error here, and
                    // every matching ObjectName is processed.
                    for (ObjectName destName : destNames) {
                        JMSDestinationResourceMBean mbean = (JMSDestinationResourceMBean) newProxyInstance(mBeanServerConnection, destName,
                                JMSQueueDestinationResourceMBean.class, JMSTopicDestinationResourceMBean.class);

                        String mbeanName = mbean.getName();

                        Integer remaining = remainingModel.get(mbeanName);
                        if (remaining == null)
                            remaining = 0;
                        // Queues are cast to the queue interface to read remaining messages, which
                        // are summed across servers; topics add 0.
                        remaining += mbean.isQueue() ? ((JMSQueueDestinationResourceMBean)mbean).getRemainingMessages() : 0;

                        remainingModel.put(mbeanName, remaining);
                        // These non-numeric values are overwritten on each server, so the last
                        // server visited supplies them.
                        exportModel.put(mbeanName, mbean.getExportName());
                        typeModel.put(mbeanName, getMessage(mbean.isQueue() ? JeusMessage_JMSCommands.Common_6 : JeusMessage_JMSCommands.Common_7));
                        dldModel.put(mbeanName, mbean.getDeadLetterDestinationName());
                        productSuspendModel.put(mbeanName, mbean.isProductionSuspended());
                        consumeSuspendModel.put(mbeanName, mbean.isConsumptionSuspended());
                    }
                }

                // One row per distinct destination name, in HashMap iteration order, which is
                // unspecified.
                for (String s : remainingModel.keySet()) {
                    table.addRow(new Object[]{s, exportModel.get(s), typeModel.get(s), remainingModel.get(s), dldModel.get(s),
                            productSuspendModel.get(s), consumeSuspendModel.get(s)});
                }
                tables.add(table);
            }
        } catch (IOException e) {
            // IOExceptions from the JMX connections and MBean calls are rethrown as a
            // CommandException carrying the cause.
            throw new CommandException(JeusMessage_JMSCommands.Common_27, new Object[]{e});
        }

        if (tables.size() > 0) {
            // The title message depends on the mode, and its inner argument uses single-server or
            // cluster wording with the target name.
            tables.getFirst().setTitle(getMessage(detail ? JeusMessage_JMSCommands.Dest_1013 : JeusMessage_JMSCommands.Dest_1014,
                    new Object[]{getMessage(!clustered ? JeusMessage_JMSCommands.Common_24 : JeusMessage_JMSCommands.Common_25, new Object[]{target})}));
        }
        // The footer is only added in list mode, where the list holds a single table.
        if (tables.size() > 0 && !detail) {
            tables.getLast().setFooter(JeusMessage_JMSCommands.Dest_1015);
        }
        result.setData(tables);
        return result;
    }

    @Override
    public String getName() {
        return "list-jms-destinations";
    }

    @Override
    public String[] getAliases() {
        return new String[]{"jmsdest", "dest"};
    }

    @Override
    public int getDescriptionMsgNumber() {
        return JeusMessage_JMSCommands.Dest_1016;
    }
}
