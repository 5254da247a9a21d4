/*
 * Removes a named durable subscription from a server's or a cluster's configuration; when the name
 * is not configured there, it unsubscribes a matching live subscription through JMX instead. run
 * applies the cluster-membership guard and finds the owner while holding an exclusive
 * configuration lock. removeDurableSubscription first tries the configured list through
 * removeDurableSubscriptionType and prunes an emptied jmsResource with arrangeJmsResource;
 * otherwise it falls back to removeDurableSubscriptionMBean. In either case run then saves the
 * jmsResource path and activates it, and cancel runs in finally.
 */
package jeus.tool.console.command.jms;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.jms.JMSException;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

import jeus.config.ConfigurationType;
import jeus.jms.server.mbean.JMSDurableSubscriptionResourceMBean;
import jeus.management.ClientSideJMXUtility;
import jeus.management.JMXUtility;
import jeus.server.config.Utils;
import jeus.server.service.internal.ConfigurationManager;
import jeus.tool.console.command.configuration.AbstractConfigurationCommand;
import jeus.tool.console.executor.CommandException;
import jeus.tool.console.executor.ConsoleContext;
import jeus.tool.console.message.JeusMessage_JMSCommands;
import jeus.tool.console.model.Result;
import jeus.util.server.config.ConfigurationChange;
import jeus.xml.binding.jeusDD.ClusterType;
import jeus.xml.binding.jeusDD.DomainType;
import jeus.xml.binding.jeusDD.DurableSubscriptionType;
import jeus.xml.binding.jeusDD.JmsResourceType;
import jeus.xml.binding.jeusDD.ServerType;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

public class JMSRemoveDurableCommand extends JMSAbstractServerCommand {

	private static final String NAME = "name";

	@Override
	public Options getOptions() {
		Options options = getClusterOptions();

		Option optName = new Option(NAME, true, getMessage(JeusMessage_JMSCommands.DeleteDurable_21002));
		optName.setArgName(getMessage(JeusMessage_JMSCommands.DeleteDurable_21003));
		optName.setRequired(true);
		options.addOption(optName);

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

		String name = cmdLine.getOptionValue(NAME);
		boolean clustered = isClustered(cmdLine);
		String target = getTargetName(cmdLine, false);

		List<String> partialList = new ArrayList<String>();
		ConfigurationManager configManager = ConfigurationManager.getInstance();
		try {
			configManager.tryLockExclusive(false);
            DomainType editedDomainType = (DomainType) configManager.getEditingDomainType();
            boolean deleted;
            
            // A server that is a member of any cluster is refused with message 21005, which names
            // the server and the cluster, so members are handled only by the clustered form.
            if (!clustered) {
                if (editedDomainType.getClusters() != null && editedDomainType.getClusters().getCluster() != null) {
    				for (ClusterType clusterType : editedDomainType.getClusters().getCluster()) {
    					for (String memberName : clusterType.getServers().getServerName()) {
    						if (target.equals(memberName)) {
                                throw new CommandException(
                                        JeusMessage_JMSCommands.DeleteDurable_21005,
                                        new Object[] { target, clusterType.getName() });
    						}
						}
					}
				}
            	
	            ServerType serverType = AbstractConfigurationCommand.findServerTypeIncludingServerTemplate(target,
	            		editedDomainType);
				if (serverType == null) {
                    throw new CommandException(JeusMessage_JMSCommands.Common_21, new Object[]{target});
				}
				// getJmsResource may return null here; removeDurableSubscription then goes
				// straight to the MBean path.
				deleted = removeDurableSubscription(clustered, editedDomainType, serverType.getJmsResource(),
						target, name);
			} else {
                ClusterType clusterType = (ClusterType) Utils.read(editedDomainType, getClusterQuery(target));
                if (clusterType == null) {
                    throw new CommandException(JeusMessage_JMSCommands.Common_23, new Object[]{target});
            	}
				deleted = removeDurableSubscription(clustered, editedDomainType, clusterType.getJmsResource(),
						target, name);
			}
			// Reached when neither the configuration nor any MBean matched the name, which gives
			// message 21006.
			if (!deleted) {
				throw new CommandException(JeusMessage_JMSCommands.DeleteDurable_21006, new Object[]{name});
			}

			// The save and activation run even when the subscription was removed only through an
			// MBean and the configuration is unchanged.
			partialList.add((!clustered ? getServerQuery(target) : getClusterQuery(target)) + ".jmsResource");
			configManager.saveDomainType(editedDomainType, partialList);
			Map<ConfigurationType, ConfigurationChange> changes = configManager.activate();
			ConfigurationChange change = changes.get(ConfigurationType.DOMAIN_TYPE);
			
			result.setMessage(getMessageForResult(change));
            result.setPostMessage(JeusMessage_JMSCommands.DeleteDurable_21004,
                    new Object[] { clustered ? "cluster" : "server", target });
		} finally {
			// Exceptions from cancel are ignored, so a CommandException thrown in the try block
			// reaches the caller intact.
			try {
				configManager.cancel();
			} catch (Exception ignored) {
			}
		}
		return result;
	}

	/**
	 * Returns true when the name was removed from the configuration or unsubscribed live. The
	 * configuration takes priority: if the name is found in jmsResource, no MBean is contacted. An
	 * IOException from the JMX connections becomes message 21008.
	 */
	private boolean removeDurableSubscription(boolean clustered, DomainType editedDomainType,
			JmsResourceType jmsResourceType, String target, String name)
			throws CommandException {
		try {
			boolean deleted = false;
			if (jmsResourceType != null) {
				if (removeDurableSubscriptionType(jmsResourceType, name)) {
					deleted = true;
                    // Runs only after a successful removal, so it can null out a jmsResource that
                    // this removal just emptied.
                    arrangeJmsResource(clustered, editedDomainType, jmsResourceType, target);
				} else {
                    deleted = removeDurableSubscriptionMBean(clustered, target, name);
                }
            } else {
                deleted = removeDurableSubscriptionMBean(clustered, target, name);
            }
            return deleted;
		} catch (IOException e) {
			throw new CommandException(JeusMessage_JMSCommands.DeleteDurable_21008);
		}
	}

	/**
	 * Deletes the first configured subscription whose name equals name and reports whether one was
	 * found; later entries with the same name stay in the list.
	 */
	private boolean removeDurableSubscriptionType(JmsResourceType jmsResourceType, String name) {
        Iterator<DurableSubscriptionType> iterator = jmsResourceType.getDurableSubscription().iterator();
        while (iterator.hasNext()) {
            DurableSubscriptionType durableSubscriptionType = iterator.next();
            if (durableSubscriptionType.getName().equals(name)) {
                iterator.remove();
                return true;
            }
        }
        return false;
	}

	/**
	 * Walks the connections returned by getMBeanServerConnections for the server or cluster and
	 * queries each one, keyed by its map entry, for JMSDurableSubscriptionResource MBeans. It
	 * unsubscribes the first MBean whose durable name equals name and returns at once, so matches
	 * on later connections are left alone. A JMSException from unsubscribe becomes message 21007
	 * with the name.
	 */
	private boolean removeDurableSubscriptionMBean(boolean clustered, String target, String name)
			throws IOException, CommandException {
		Map<String, MBeanServerConnection> mbeanServerConnectionMap = getMBeanServerConnections(clustered,
				target);
        for (Map.Entry<String, MBeanServerConnection> entry : mbeanServerConnectionMap.entrySet()) {
			ObjectName[] objectNames = JMXUtility.queryMBean(entry.getValue(), entry.getKey(), null,
					"JMSDurableSubscriptionResource", null, null, null);
			for (ObjectName objectName : objectNames) {
				JMSDurableSubscriptionResourceMBean durableMbean = ClientSideJMXUtility
						.getProxy(entry.getValue(), objectName,
								JMSDurableSubscriptionResourceMBean.class, false);
				if (durableMbean.getDurableName().equals(name)) {
					try {
						durableMbean.unsubscribe();
						return true;
					} catch (JMSException e) {
						throw new CommandException(JeusMessage_JMSCommands.DeleteDurable_21007, new Object[]{name});
					}
				}
			}
		}
		return false;
	}

	/**
	 * Sets the owner's jmsResource to null when both its destination and durable subscription
	 * lists are empty, looking the owner up again by target; for example, removing the only
	 * durable subscription of a resource with no destinations drops the whole element.
	 */
	private void arrangeJmsResource(boolean clustered, DomainType editedDomainType, JmsResourceType jmsResourceType,
			String target) throws CommandException {
        if (jmsResourceType.getDestination().isEmpty() && jmsResourceType.getDurableSubscription().isEmpty()) {
            if (!clustered) {
                AbstractConfigurationCommand.findServerTypeIncludingServerTemplate(target, editedDomainType)
                        .setJmsResource(null);
            } else {
                ((ClusterType) Utils.read(editedDomainType, getClusterQuery(target))).setJmsResource(null);
            }
        }
	}

	@Override
	public String[] getAliases() {
		return new String[] { "remove-durable", "deletedur", "removedur" };
	}

	@Override
	public String getName() {
		return "remove-jms-durable-subscription";
	}

	@Override
	public int getDescriptionMsgNumber() {
		return JeusMessage_JMSCommands.DeleteDurable_21001;
	}

}
