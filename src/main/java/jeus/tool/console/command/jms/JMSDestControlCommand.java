/*
 * Suspends or resumes production, consumption or both on a named JMS destination, on one server or
 * on every server of a cluster, through JMX destination MBeans. In single-server mode it first
 * reads the editing domain configuration and refuses the command if the target server is a member
 * of any cluster. It then applies the action on each server where the destination exists, failing
 * only when no server has it, and returns a message naming the destination, the directions changed
 * and the new state.
 */
package jeus.tool.console.command.jms;

import java.io.IOException;
import java.util.Map;

import javax.jms.JMSException;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

import jeus.jms.server.mbean.JMSDestinationResourceMBean;
import jeus.jms.server.mbean.JMSQueueDestinationResourceMBean;
import jeus.jms.server.mbean.JMSTopicDestinationResourceMBean;
import jeus.management.JMXUtility;
import jeus.server.service.internal.ConfigurationManager;
import jeus.tool.console.executor.CommandException;
import jeus.tool.console.executor.ConsoleContext;
import jeus.tool.console.message.JeusMessage_JMSCommands;
import jeus.tool.console.model.Result;
import jeus.xml.binding.jeusDD.ClusterType;
import jeus.xml.binding.jeusDD.DomainType;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;

public class JMSDestControlCommand extends JMSAbstractServerCommand {

    private static final String DEST_NAME = "dest";
    private static final String SUSPEND = "suspend";
    private static final String RESUME = "resume";
    private static final String PRODUCE = "produce";
    private static final String CONSUME = "consume";

    @Override
    public Options getOptions() {
        Options options = getClusterOptions();
        Option dest = new Option(DEST_NAME, true, getMessage(JeusMessage_JMSCommands.DestCtrlMessage_16001));
        dest.setArgName(getMessage(JeusMessage_JMSCommands.Dest_1018));
        // The destination name is mandatory.
        dest.setRequired(true);
        options.addOption(dest);

        // Suspend and resume are placed in a required commons-cli OptionGroup, so exactly one of
        // them must be given.
        OptionGroup actionOptionGroup = new OptionGroup();
        Option suspendActionOption = new Option(SUSPEND, false, getMessage(JeusMessage_JMSCommands.DestCtrlMessage_16002));
        suspendActionOption.setRequired(true);
        actionOptionGroup.addOption(suspendActionOption);

        Option resumeActionOption = new Option(RESUME, false, getMessage(JeusMessage_JMSCommands.DestCtrlMessage_16003));
        resumeActionOption.setRequired(true);
        actionOptionGroup.addOption(resumeActionOption);
        actionOptionGroup.setRequired(true);
        options.addOptionGroup(actionOptionGroup);

        // Produce and consume are optional flags that narrow which direction is changed.
        Option produceTargetOption = new Option(PRODUCE, false, getMessage(JeusMessage_JMSCommands.DestCtrlMessage_16004));
        options.addOption(produceTargetOption);

        Option consumeTragetOption = new Option(CONSUME, false, getMessage(JeusMessage_JMSCommands.DestCtrlMessage_16005));
        options.addOption(consumeTragetOption);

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

        if (!clustered) {
            ConfigurationManager manager = ConfigurationManager.getInstance();
            // Before the cluster-membership check, the configuration manager is locked with
            // tryLockExclusive; the finally block calls cancel whether or not the check throws.
            manager.tryLockExclusive(false);
            try {
                DomainType domainType = (DomainType) manager.getEditingDomainType();
                // Only the clusters list is null-checked before walking each cluster's server
                // names.
                if (domainType.getClusters() != null && domainType.getClusters().getCluster() != null) {
                    for (ClusterType clusterType : domainType.getClusters().getCluster()) {
                        for (String clusteredServerName : clusterType.getServers().getServerName()) {
                            if (target.equals(clusteredServerName)) {
                                throw new CommandException(JeusMessage_JMSCommands.DestCtrlMessage_16008, new Object[]{target, clusterType.getName()});
                            }
                        }
                    }
                }
            } finally {
                manager.cancel();
            }
        }

        String name = cli.getOptionValue(DEST_NAME);
        // With the group enforcing exactly one action, this is true only for -suspend and
        // otherwise means resume.
        boolean suspend = cli.hasOption(SUSPEND) && !cli.hasOption(RESUME);
        boolean produce = cli.hasOption(PRODUCE);
        boolean consume = cli.hasOption(CONSUME);
        // Giving neither flag or both flags acts on both directions; for example, only -consume
        // leaves produce false and consume true.
        if (produce == consume) {
            produce = true;
            consume = true;
        }

        try {
            Map<String, MBeanServerConnection> mBeanServerConnectionMap = getMBeanServerConnections(clustered, target);

            // As in the list command, a missing destination is an error only after every server in
            // the map lacks it.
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
                // Only the first matching destination MBean on each server is controlled.
                JMSDestinationResourceMBean mbean = (JMSDestinationResourceMBean) newProxyInstance(mBeanServerConnection, destNames[0],
                        JMSQueueDestinationResourceMBean.class, JMSTopicDestinationResourceMBean.class);

                if (suspend) {
                    if (produce) mbean.suspendProduction();
                    if (consume) mbean.suspendConsumption();
                } else {
                    if (produce) mbean.resumeProduction();
                    if (consume) mbean.resumeConsumption();
                }
            }
            String controllingStatus;
            if (suspend)
                controllingStatus = "suspended";
            else
                controllingStatus = "resumed";

            // Builds the reported task text; with both directions it reads
            // "(production)(consumption)".
            String controllingTask = "";
            if (produce) {
                controllingTask += "(production)";
            }
            if (consume) {
                controllingTask += "(consumption)";
            }
            result.setMessage(JeusMessage_JMSCommands.DestCtrlMessage_16006, new Object[]{name, controllingTask, controllingStatus});
        } catch (IOException | JMSException e) {
            throw new CommandException(JeusMessage_JMSCommands.Common_27, new Object[]{e});
        }

        return result;
    }

    @Override
    public String getName() {
        return "control-jms-destination";
    }

    @Override
    public String[] getAliases() {
        return new String[]{"destctrl"};
    }

    @Override
    public int getDescriptionMsgNumber() {
        return JeusMessage_JMSCommands.DestCtrlMessage_16007;
    }
}
