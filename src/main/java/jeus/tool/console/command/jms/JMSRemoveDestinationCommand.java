/*
 * Removes a named JMS destination from the jmsResource configuration of either a standalone server
 * or a cluster, and activates the change. run rejects names that DestinationUtil marks as
 * specified. Then, under an exclusive configuration lock, it picks the server's or the cluster's
 * lists and refuses if a durable subscription still names the destination. It removes the first
 * destination with that name and drops the whole jmsResource once it holds no destinations and no
 * durable subscriptions. Only that jmsResource path is saved and activated, and cancel runs in
 * finally with its exceptions ignored.
 */
package jeus.tool.console.command.jms;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jeus.config.ConfigurationType;
import jeus.jms.server.manager.DestinationUtil;
import jeus.server.config.Utils;
import jeus.server.service.internal.ConfigurationManager;
import jeus.tool.console.command.configuration.AbstractConfigurationCommand;
import jeus.tool.console.executor.CommandException;
import jeus.tool.console.executor.ConsoleContext;
import jeus.tool.console.message.JeusMessage_JMSCommands;
import jeus.tool.console.model.Result;
import jeus.util.server.config.ConfigurationChange;
import jeus.xml.binding.jeusDD.ClusterType;
import jeus.xml.binding.jeusDD.DestinationType;
import jeus.xml.binding.jeusDD.DomainType;
import jeus.xml.binding.jeusDD.DurableSubscriptionType;
import jeus.xml.binding.jeusDD.ServerType;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

public class JMSRemoveDestinationCommand extends JMSAbstractServerCommand {

	private static final String NAME = "name";

	@Override
	public Options getOptions() {
		Options options = getClusterOptions();

		Option optName = new Option(NAME, true, getMessage(JeusMessage_JMSCommands.DeleteDest_7001));
		optName.setArgName(getMessage(JeusMessage_JMSCommands.CreateDest_5005));
		optName.setRequired(true);
		options.addOption(optName);

		return options;
	}

	@Override
	public String getSecurity() {
		return getName();
	}

    @Override
    public Result run(CommandLine cmdLine, ConsoleContext consoleContext) throws CommandException {
        Result result = new Result();

        String name = cmdLine.getOptionValue(NAME);
        // This flag decides whether target is read as a cluster or a server name; every lookup and
        // the saved path below follow this choice.
        boolean clustered = isClustered(cmdLine);
        String target = getTargetName(cmdLine, false);

        // Names that DestinationUtil.isSpecifiedDest flags are refused with message 5010 before
        // any lock is taken.
        if (DestinationUtil.isSpecifiedDest(name)) {
            throw new CommandException(JeusMessage_JMSCommands.CreateDest_5010, new Object[]{name});
        }

        List<String> partialList = new ArrayList<String>();
        ConfigurationManager configManager = ConfigurationManager.getInstance();
        try {
            configManager.tryLockExclusive(false);
            DomainType editedDomainType = (DomainType) configManager.getEditingDomainType();
            List<DestinationType> destinationList;
            List<DurableSubscriptionType> durableSubscriptionList;
            boolean deleted;

            // A server that is a member of any cluster is refused with message 7004, which names
            // both the server and the cluster, so for a cluster member only the clustered form of
            // the command gets past this point.
            if (!clustered) {
                if (editedDomainType.getClusters() != null && editedDomainType.getClusters().getCluster() != null) {
                    for (ClusterType clusterType : editedDomainType.getClusters().getCluster()) {
                        for (String memberName : clusterType.getServers().getServerName()) {
                            if (target.equals(memberName)) {
                                throw new CommandException(JeusMessage_JMSCommands.DeleteDest_7004, new Object[]{target, clusterType.getName()});
                            }
                        }
                    }
                }

                ServerType serverType = AbstractConfigurationCommand.findServerTypeIncludingServerTemplate(target,
                        editedDomainType);
                if (serverType == null) {
                    throw new CommandException(JeusMessage_JMSCommands.Common_21, new Object[]{target});
                }
                // Without a jmsResource section the destination cannot exist, so it reports the
                // not-found message 1019.
                if (!serverType.isSetJmsResource()) {
                    throw new CommandException(JeusMessage_JMSCommands.Dest_1019, new Object[]{name});
                }

                destinationList = serverType.getJmsResource().getDestination();
                durableSubscriptionList = serverType.getJmsResource().getDurableSubscription();
            } else {
                // Utils.read resolves the cluster query path against the edited domain; null means
                // no cluster has that name.
                ClusterType clusterType = (ClusterType) Utils.read(editedDomainType, getClusterQuery(target));
                if (clusterType == null) {
                    throw new CommandException(JeusMessage_JMSCommands.Common_23, new Object[]{target});
                }
                if (!clusterType.isSetJmsResource()) {
                    throw new CommandException(JeusMessage_JMSCommands.Dest_1019, new Object[]{name});
                }

                destinationList = clusterType.getJmsResource().getDestination();
                durableSubscriptionList = clusterType.getJmsResource().getDurableSubscription();
            }

            // A durable subscription whose destination name equals name blocks removal with
            // message 1028, and this check runs before the code checks that the destination
            // exists.
            for (DurableSubscriptionType durableSubscriptionType : durableSubscriptionList) {
                if (durableSubscriptionType.getDestinationName().equals(name)) {
                    throw new CommandException(JeusMessage_JMSCommands.Dest_1028, new Object[]{name});
                }
            }

            deleted = false;
            // Removes in place and stops at the first match, so a duplicate name leaves the later
            // entry in the list.
            Iterator<DestinationType> iterator = destinationList.iterator();
            while (iterator.hasNext()) {
                DestinationType destinationType = iterator.next();
                if (destinationType.getName().equals(name)) {
                    iterator.remove();
                    deleted = true;
                    break;
                }
            }
            if (deleted == false) {
                throw new CommandException(JeusMessage_JMSCommands.Dest_1019, new Object[]{name});
            }

            // Example: removing the only destination when there are no durable subscriptions
            // leaves both lists empty, so jmsResource is set to null rather than saved empty. The
            // owner is looked up again by target because serverType and clusterType exist only
            // inside the branches above.
            if (destinationList.isEmpty() && durableSubscriptionList.isEmpty()) {
                if (!clustered) {
                    AbstractConfigurationCommand.findServerTypeIncludingServerTemplate(target, editedDomainType)
                            .setJmsResource(null);
                } else {
                    ((ClusterType) Utils.read(editedDomainType, getClusterQuery(target))).setJmsResource(null);
                }
            }

            // The saved path is the server or cluster query followed by ".jmsResource", which
            // matches the section that was edited or nulled.
            partialList.add((!clustered ? getServerQuery(target) : getClusterQuery(target)) + ".jmsResource");
            configManager.saveDomainType(editedDomainType, partialList);
            Map<ConfigurationType, ConfigurationChange> changes = configManager.activate();
            ConfigurationChange change = changes.get(ConfigurationType.DOMAIN_TYPE);

            result.setMessage(getMessageForResult(change));
            // The post message's first argument is the literal "cluster" or "server", followed by
            // the target name.
            result.setPostMessage(JeusMessage_JMSCommands.DeleteDest_7003,
                    new Object[]{clustered ? "cluster" : "server", target});
        } finally {
            // Swallowing cancel's exceptions keeps a CommandException thrown in the try block from
            // being replaced by one from cleanup.
            try {
                configManager.cancel();
            } catch (Exception ignored) {
            }
        }
        return result;
    }

	@Override
	public String[] getAliases() {
		return new String[] { "remove-destination", "deletedest", "removedest" };
	}

	@Override
	public String getName() {
		return "remove-jms-destination";
	}

	@Override
	public int getDescriptionMsgNumber() {
		return JeusMessage_JMSCommands.DeleteDest_7002;
	}

}
